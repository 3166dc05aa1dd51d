// Stand-in for Google Play services' OnCompleteListener: called when a Task completes, either way.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
