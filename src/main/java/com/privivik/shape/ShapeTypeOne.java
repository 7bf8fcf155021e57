package com.privivik.shape;

import org.a.d.by;

public interface ShapeTypeOne extends by {

    boolean INITIALIZED = init();

    // Resolves the schema type
    static boolean init()
    {
        org.a.d.ab schemaType = new org.a.d.a.c.d<>(org.a.c.g.a.a.a.a.a, "ctshape5cb5type").a;
        return true;
    }

    String getType();
}
