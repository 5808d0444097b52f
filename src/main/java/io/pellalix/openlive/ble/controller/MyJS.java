/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package io.pellalix.openlive.ble.controller;

public class MyJS {}
