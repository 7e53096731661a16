package com.jalmenex.life.shop.dto;

/**
 * Abstract DTO: values declared as this type are written with an "@type" id.
 */
public abstract class Shape {
}
