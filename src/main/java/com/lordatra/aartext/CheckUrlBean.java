/*
 * Holds the parsed reply of the version check: the top-level success and message strings and a
 * nested InfoBean with id, version, flag, notes text and download address. Every field has a
 * setter, but only info and the InfoBean's version, flag, content and downloadUrl can be read
 * back.
 */
package com.lordatra.aartext;

/**
 * The update server's answer: success, message and, when success is "1", the version info.
 */
public class CheckUrlBean {
    private String success;
    private String message;
    /**
     * Null until setInfo is called, so code that reads it must check it first.
     */
    private InfoBean info;

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public InfoBean getInfo() {
        return info;
    }

    public void setInfo(InfoBean info) {
        this.info = info;
    }

    public static class InfoBean {
        private String id;
        private String version;
        /**
         * Kept as a String even though MainActivityTest and UpdateServer write flag as a JSON
         * number (0 or 1).
         */
        private String flag;
        private String content;
        private String downloadUrl;

        public void setId(String id) {
            this.id = id;
        }

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }
    }
}
