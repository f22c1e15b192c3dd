package co.garlador.garlador;

import java.io.File;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * POST /shares/{shareId}/media with the media file's bytes. The upload copy is deleted once the
 * server has it; on failure it goes to the listener, which keeps it for a later retry.
 */
final class UploadGifTask implements Runnable {
    private final ApiClient api;
    private final long startNs;
    private final Share share;
    private final MediaType mediaType;
    private final File file;

    UploadGifTask(ApiClient api, long startNs, Share share, MediaType mediaType, File file) {
        this.api = api;
        this.startNs = startNs;
        this.share = share;
        this.mediaType = mediaType;
        this.file = file;
    }

    @Override
    public void run() {
        Debugger.instrumentMediumDefault("upload-media");
        try {
            Debugger.recordQueueWait(startNs);
            // The whole file is the body, sent with the media type's MIME type as its content
            // type.
            Request request = new Request.Builder()
                    .url(api.baseUrl + "/shares/" + share.shareId() + "/media")
                    .post(RequestBody.create(okhttp3.MediaType.parse(mediaType.mimeType), file))
                    .build();
            // A null body means the upload failed.
            if (ApiClient.call(api.uploadClient, request) != null) {
                // A failed delete is only traced. The share still counts as uploaded and the file
                // stays on disk.
                if (!file.delete()) {
                    Debugger.traceMessage("Unable to delete uploaded media " + file.getPath());
                }
            } else {
                // On failure the file is not deleted; the listener gets it with its share.
                api.notifyUploadFailed(file, share);
            }
        } finally {
            Debugger.endCurrentInstrumentation();
        }
    }
}
