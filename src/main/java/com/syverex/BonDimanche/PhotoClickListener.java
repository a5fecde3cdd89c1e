/*
 * Callback that receives the adapter position of a chosen photo.
 */
package com.syverex.BonDimanche;

public interface PhotoClickListener {
    void onPhotoSelected(int position);
}
