// Stand-in for Twilio Programmable Chat's Message: an indexed chat message with optional media bytes.
package com.twilio.chat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class Message {
    public enum UpdateReason { BODY, ATTRIBUTES }

    private final String sid;
    private final long index;
    private final String author;
    private final Member member;
    private final String body;
    private final Date dateCreated;
    private final Media media;

    Message(String sid, long index, String author, Member member, String body, Date dateCreated, Media media) {
        this.sid = sid;
        this.index = index;
        this.author = author;
        this.member = member;
        this.body = body;
        this.dateCreated = dateCreated;
        this.media = media;
    }

    public String getSid() {
        return sid;
    }

    public long getMessageIndex() {
        return index;
    }

    public String getAuthor() {
        return author;
    }

    public Member getMember() {
        return member;
    }

    public String getMessageBody() {
        return body;
    }

    public Date getDateCreatedAsDate() {
        return dateCreated;
    }

    public Media getMedia() {
        return media;
    }

    public static Options options() {
        return new Options();
    }

    public static class Options {
        String body;
        String fileName;
        String contentType;
        InputStream stream;

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withMediaFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Options withMedia(InputStream stream, String contentType) {
            this.stream = stream;
            this.contentType = contentType;
            return this;
        }
    }

    public static class Media {
        private final String sid;
        private final String type;
        private final String fileName;
        private final byte[] bytes;

        Media(String sid, String type, String fileName, byte[] bytes) {
            this.sid = sid;
            this.type = type;
            this.fileName = fileName;
            this.bytes = bytes;
        }

        public String getSid() {
            return sid;
        }

        public String getType() {
            return type;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * Unlike Twilio, which fetches media from its service, this writes bytes already held in
         * memory in one posted step, so onProgress fires once with the full length; a write
         * failure reports onError and skips onCompleted and onSuccess.
         */
        public void download(OutputStream out, StatusListener status, ProgressListener progress) {
            Hub.post(() -> {
                if (progress != null) progress.onStarted();
                try {
                    out.write(bytes);
                } catch (IOException e) {
                    if (status != null) status.onError(new ErrorInfo("Media download failed: " + e.getMessage()));
                    return;
                }
                if (progress != null) {
                    progress.onProgress(bytes.length);
                    progress.onCompleted(sid);
                }
                if (status != null) status.onSuccess();
            });
        }
    }
}
