/*
 * Callbacks through which the host rewrites request URLs and hears about image downloads. There is
 * one detailed record per download, separate reports for sampled timings and network errors, and
 * bare success and failure signals.
 */
package com.ss.android.common.app;

/**
 * Hooks the host application may supply (loaded by class name in CommonDependencyManager):
 * rewriting of request URLs and monitoring of image downloads.
 */
public interface CommonDependency {
    /** Returns the URL to request instead of url (or url itself). */
    String filterUrl(String url);

    /**
     * One image download: its duration in ms, the content length, the status (200 for success,
     * else an error code), error details and the throwable, if any.
     */
    void monitorImageLoad(String url, long duration, long contentLength, int status, String errorInfo,
            Throwable throwable);

    /** A sampled successful download, with the network type value and its time in ms. */
    void reportImageLoadTime(String url, int netType, long duration);

    /** A download that failed with a network error, with the network type value. */
    void reportImageLoadError(String url, int netType, int errorCode);

    /**
     * Bare signal of one successful image download, carrying no details.
     */
    void onImageLoadSuccess();

    /**
     * Bare signal of one failed image download, the counterpart of onImageLoadSuccess.
     */
    void onImageLoadFailure();
}
