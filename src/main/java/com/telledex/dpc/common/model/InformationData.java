/*
 * Read-only pair of a heading and content text; the constructor takes heading first, though the
 * fields are declared content first.
 */
package com.telledex.dpc.common.model;

public class InformationData {
    private String content;
    private String heading;

    public InformationData(String heading, String content) {
        this.content = content;
        this.heading = heading;
    }

    public String getContent() {
        return content;
    }

    public String getHeading() {
        return heading;
    }

}
