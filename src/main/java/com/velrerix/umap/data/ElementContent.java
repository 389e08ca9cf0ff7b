package com.velrerix.umap.data;

/**
 * One typed content entry of an element: its type code and the content string for that type.
 */
public class ElementContent {
    private String code;
    private String content;
    private String robotModelType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRobotModelType() {
        return robotModelType;
    }
}
