/*
 * Callbacks that a hosting activity implements to switch its layout into and out of full screen.
 */
package com.ss.android.sdk.article.base.activity;

/** The activity hosting a BrowserFragment, told when page video goes full screen and back. */
public interface IBrowser {
    void enterFullscreen();

    void exitFullscreen();
}
