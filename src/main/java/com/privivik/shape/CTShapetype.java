/*
 * An XmlBeans object exposing getType; reading INITIALIZED runs init, which resolves this type's
 * schema entry from the shared OOXML type system before the value is used.
 */
package com.privivik.shape;

import org.apache.xmlbeans.XmlObject;

public interface CTShapetype extends XmlObject {

    boolean INITIALIZED = init();

    // Resolves the schema type
    static boolean init()
    {
        new org.apache.xmlbeans.impl.schema.DocumentFactory<>(org.apache.poi.schemas.ooxml.system.ooxml.TypeSystemHolder.typeSystem, "ctshapetype5c6ftype").getType();
        return true;
    }

    String getType();
}
