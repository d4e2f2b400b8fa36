package com.jetbrains.toolbox

import java.io.File

/**
 * API for downloading a remote file to local disk.
 */
interface FileDownloader {

  /**
   * Download file from the remote location
   * @param url remote file URL
   * @param targetFile path to the file where downloaded should be stored
   * @param exactSize expected size of the file
   * @param progress represents download progress
   * @param authorization If necessary, holds the authorization header value to be used for getting a remote file
   * @return result of download
   */
  suspend fun getFile(url: String, targetFile: File, exactSize: Long, progress: ActionProgress, authorization: String? = null): DownloadResult
}
