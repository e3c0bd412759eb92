// Stand-in for the parent paint mod's NamedPaintColor: a paint colour (ARGB) with its display name.
package com.fenvedor;

public record NamedPaintColor(int argb, String name) {
}
