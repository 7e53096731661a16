package com.jalmenex.life.shop.dto;

/**
 * A {@link Shape} DTO, written with the type id "shop.Circle".
 */
public class Circle extends Shape {
    public double radius;
}
