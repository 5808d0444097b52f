/*
 * Callback that receives the position of a tapped ListAdapter row.
 */
package io.pellalix.openlive.xcx;

public interface OnItemClickListener {
    void onItemClick(int position);
}
