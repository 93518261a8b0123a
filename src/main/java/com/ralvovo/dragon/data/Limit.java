/*
 * Mutable width/height pair built on android.graphics.Point; withX and withY overwrite this
 * instance's fields and return it so calls can chain, and getX and getY read them back.
 */
package com.ralvovo.dragon.data;

import android.graphics.Point;

public class Limit extends Point {
    public Limit(int width, int height) {
        super(width, height);
    }

    public Limit withX(int width) {
        this.x = width;
        return this;
    }

    public Limit withY(int height) {
        this.y = height;
        return this;
    }

    @Override
    public void set(int width, int height) {
        super.set(width, height);
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }
}
