package am.imsdk.action.file;

/**
 * The PhotoDownloadTask under the name the community and main-photo APIs use.
 */
public final class ImageDownloadRequest extends PhotoDownloadTask {
}
