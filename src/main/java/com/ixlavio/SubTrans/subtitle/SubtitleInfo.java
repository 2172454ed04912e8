package com.ixlavio.SubTrans.subtitle;

/**
 * One search result of the subtitle search service.
 */
public class SubtitleInfo {

    public String subFileName;
    /** Size in bytes, as the service sends it. */
    public String subSize;
    /**
     * Link to the gzipped file that download unpacks.
     */
    public String downloadLink;
}
