/*
 * Callbacks marking the start and the end of a download, with an accompanying object at the end.
 */
package com.jalrivio.ruskin.core.logger;

public interface IDownloadMonitorListener {

   public void downloadStarted();

   public void downloadEnded(Object obj);

}
