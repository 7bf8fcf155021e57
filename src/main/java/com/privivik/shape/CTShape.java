/*
 * Declares an XmlBeans XML object with a type-string getter; evaluating INITIALIZED during
 * interface initialization looks its schema type up by name in the shared OOXML type system.
 */
package com.privivik.shape;

import org.apache.xmlbeans.XmlObject;

public interface CTShape extends XmlObject {

    boolean INITIALIZED = init();

    // Resolves the schema type
    static boolean init()
    {
        new org.apache.xmlbeans.impl.schema.DocumentFactory<>(org.apache.poi.schemas.ooxml.system.ooxml.TypeSystemHolder.typeSystem, "ctshape5cb5type").getType();
        return true;
    }

    String getType();
}
