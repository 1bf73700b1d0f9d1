// Stand-in for Google Play services' OnFailureListener: receives a Task's exception.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
