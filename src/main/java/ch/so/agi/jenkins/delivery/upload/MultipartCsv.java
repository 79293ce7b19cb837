/*
 * Reads a multipart request that must carry exactly one file part named file with a CSV-compatible
 * media type, streaming it through IncomingUploadStore.receiveBounded into the given temp file.
 * Size is bounded three times: by the declared Content-Length, by the parser's total and per-file
 * caps, and by the byte limit inside receiveBounded. Parser failures are mapped to DeliveryProblem
 * codes.
 */
package ch.so.agi.jenkins.delivery.upload;

import ch.so.agi.jenkins.delivery.client.DeliveryProblem;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.fileupload2.core.FileItem;
import org.apache.commons.fileupload2.core.FileItemFactory;
import org.apache.commons.fileupload2.core.FileItemInput;
import org.apache.commons.fileupload2.core.FileItemInputIterator;
import org.apache.commons.fileupload2.core.FileUploadByteCountLimitException;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet5.JakartaServletFileUpload;
import org.kohsuke.stapler.StaplerRequest2;

/** Streaming parser for a request carrying exactly one CSV file part. */
public final class MultipartCsv {
    private MultipartCsv() {}

    public static IncomingUploadStore.Evidence read(StaplerRequest2 request, Path temporary,
            long limit) throws IOException {
        if (!JakartaServletFileUpload.isMultipartContent(request)) {
            throw new DeliveryProblem(400, "INVALID_MULTIPART");
        }
        // Example: a limit of 1 MiB allows a request of 1 MiB plus 64 KiB.
        long total = limit + 64 * 1024L; // file content plus room for multipart framing
        // An unknown length reads as -1 and passes; the streaming caps still apply.
        long declared = request.getContentLengthLong();
        if (declared > total) {
            throw new DeliveryProblem(413, "INPUT_TOO_LARGE");
        }
        JakartaServletFileUpload<? extends FileItem<?>, ? extends FileItemFactory<? extends FileItem<?>>> upload =
                new JakartaServletFileUpload<>();
        upload.setMaxSize(total);
        upload.setMaxFileSize(limit);
        upload.setMaxFileCount(1);
        // The parser rejects part headers larger than 8 KiB.
        upload.setMaxPartHeaderSize(8192);
        try {
            FileItemInputIterator items = upload.getItemIterator(request);
            if (!items.hasNext()) {
                throw new DeliveryProblem(400, "MISSING_FILE_PART");
            }
            FileItemInput part = items.next();
            if (part.isFormField() || !"file".equals(part.getFieldName())) {
                throw new DeliveryProblem(400, "INVALID_FILE_PART");
            }
            String mime = part.getContentType();
            // Parameters such as charset are dropped and case is ignored, so text/CSV;
            // charset=utf-8 passes; a part with no content type is accepted.
            if (mime != null && !Set.of("text/csv", "text/plain", "application/octet-stream",
                    "application/vnd.ms-excel").contains(mime.split(";", 2)[0].toLowerCase(Locale.ROOT))) {
                throw new DeliveryProblem(400, "INVALID_CSV_MEDIA_TYPE");
            }
            IncomingUploadStore.Evidence result;
            try (InputStream input = part.getInputStream()) {
                // Only the first part is consumed here; its filename comes from the part headers
                // and is validated inside receiveBounded.
                result = IncomingUploadStore.receiveBounded(input, temporary, limit, part.getName());
            }
            // Checked after the body has been read, so a second part fails only after the first
            // was written to the temp file.
            if (items.hasNext()) {
                throw new DeliveryProblem(400, "MULTIPLE_FILE_PARTS");
            }
            return result;
        } catch (FileUploadByteCountLimitException failure) {
            throw new DeliveryProblem(413, "INPUT_TOO_LARGE");
        } catch (FileUploadException | IllegalArgumentException failure) {
            throw new DeliveryProblem(400, "INVALID_MULTIPART");
        }
    }
}
