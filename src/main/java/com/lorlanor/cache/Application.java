package com.lorlanor.cache;

public class Application {

    public static void main(String[] args) {

    }

}
