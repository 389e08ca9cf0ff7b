/*
 * A map point element. It adds a name, a three-part group reference like Element's own ids, a pose
 * split into Position (x, y, z) and Attitude (pitch, roll, yaw), and a list of typed content
 * entries. getDefaulType derives the point's type from the first usable code in those entries.
 */
package com.velrerix.umap.data;

import android.text.TextUtils;

import java.util.List;

/**
 * 端点
 */
public class Point extends Element {
    private String name;
    /**
     * groupId and tempGroupId have getters only; externalGroupId is the one group reference that
     * can be set from code.
     */
    private String groupId;
    private String externalGroupId;
    private String tempGroupId;
    private Attitude attitude;
    private Position position;
    /**
     * Both a null list and null entries inside it are tolerated by getDefaulType.
     */
    private List<ElementContent> contentList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getExternalGroupId() {
        return externalGroupId;
    }

    public void setExternalGroupId(String externalGroupId) {
        this.externalGroupId = externalGroupId;
    }

    public String getTempGroupId() {
        return tempGroupId;
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public void setAttitude(Attitude attitude) {
        this.attitude = attitude;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public List<ElementContent> getContentList() {
        return contentList;
    }

    public void setContentList(List<ElementContent> contentList) {
        this.contentList = contentList;
    }

    /**
     * Returns the code of the first non-null entry whose code is non-empty. If there is none,
     * returns null, or the last code checked.
     */
    public String getDefaulType() {
        // Example: for entries [null, code "", code "charge", code "qrcode"], the null is skipped,
        // "" is kept without stopping, and the loop stops at "charge". If every entry is null, the
        // result is null.
        String type = null;
        if (contentList != null) {
            for (ElementContent elementContent : contentList) {
                if (elementContent == null) {
                    continue;
                }
                type = elementContent.getCode();
                if (!TextUtils.isEmpty(type)) {
                    break;
                }
            }
        }
        return type;
    }

    public static class Position {
        private double x;
        private double y;
        /**
         * z has no setter, so a Position built in code keeps z at 0 unless it comes from
         * deserialization.
         */
        private double z;

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public double getZ() {
            return z;
        }
    }

    public static class Attitude {
        /**
         * Pitch and roll cannot be set from code, only yaw. A rotation built in code therefore
         * carries just a heading.
         */
        private double pitch;
        private double roll;
        private double yaw;

        public double getPitch() {
            return pitch;
        }

        public double getRoll() {
            return roll;
        }

        public double getYaw() {
            return yaw;
        }

        public void setYaw(double yaw) {
            this.yaw = yaw;
        }
    }
}
