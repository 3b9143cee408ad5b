/*
 * Declares showing or hiding progress and reporting integer step progress.
 */
package com.beldario.appid910.callbacks;

public interface ProgressCallback {
    void setVisible(boolean visible);

    void onStepProgress(int progress);



}
