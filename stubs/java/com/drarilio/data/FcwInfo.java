/*
 * Stand-in for the vendor ADAS engine's forward-collision result (com.drarilio.data.FcwInfo),
 * part of a closed engine that can't be had. state: 0-2 no warning, 3 collision warning. Each car
 * is a box in the 848x480 frame the engine processes, with its distance in metres and its time to
 * collision in seconds; the first car is the nearest one ahead.
 */
package com.drarilio.data;

public class FcwInfo {

    public static class CarInfo {
        private float x, y, width, height;
        private float dis;
        private float t;

        public CarInfo(float x, float y, float width, float height, float dis, float t) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.dis = dis;
            this.t = t;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getDis() {
            return dis;
        }

        public float getT() {
            return t;
        }
    }

    private int state = 0;
    private CarInfo[] car = new CarInfo[0];

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getCarNum() {
        return car.length;
    }

    public CarInfo[] getCar() {
        return car;
    }

    public void setCar(CarInfo... car) {
        this.car = car;
    }
}
