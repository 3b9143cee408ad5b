/*
 * Declares trip lifecycle callbacks: begin, step progress, arrival, abort, finish and pause.
 */
package com.beldario.appid910.callbacks;

public interface MapListener {
    void onBeginTrip();

    void onProgress(int step);

    void onArrive();

    void onAbort();

    void onFinish();

    void onPause2();


}
