/*
 * Plain holder for one download's URL, headers, type and size.
 */
package es.renleza.latrece;

class DownloadAppParams {
    public String contentDisposition;
    public long contentLength;
    public String mimeType;
    public String url;
    public String userAgent;
}
