/*
 * Stand-in for the vendor ADAS engine's lane-departure result (com.drarilio.data.LdwInfo), part
 * of a closed engine that can't be had. state: 0 none, 1 left departure, 2 right departure. Each
 * lane is a line in the 848x480 frame the engine processes, drawn only when credible (1).
 */
package com.drarilio.data;

public class LdwInfo {

    public static class LaneInfo {
        private int isCredible;
        private float startX, startY, endX, endY;

        public LaneInfo() {
        }

        public LaneInfo(int isCredible, float startX, float startY, float endX, float endY) {
            this.isCredible = isCredible;
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        public int getIsCredible() {
            return isCredible;
        }

        public float getStartX() {
            return startX;
        }

        public float getStartY() {
            return startY;
        }

        public float getEndX() {
            return endX;
        }

        public float getEndY() {
            return endY;
        }
    }

    private int state = 0;
    private LaneInfo left = new LaneInfo();
    private LaneInfo right = new LaneInfo();

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public LaneInfo getLeft() {
        return left;
    }

    public void setLeft(LaneInfo left) {
        this.left = left;
    }

    public LaneInfo getRight() {
        return right;
    }

    public void setRight(LaneInfo right) {
        this.right = right;
    }
}
