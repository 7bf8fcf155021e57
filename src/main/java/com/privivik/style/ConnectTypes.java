/*
 * Declares an XmlBeans string type limited to "none", "rect", "segments" and "custom", coded 1 to
 * 4 in array order. RECT is set first by initRect, which resolves the schema type and returns the
 * rect entry. INITIALIZED follows because interface fields initialise in declaration order, and
 * its initConstants looks up the remaining two names.
 */
package com.privivik.style;

import org.apache.xmlbeans.XmlString;

public interface ConnectTypes extends XmlString {

    Connect_Type RECT = initRect();
    boolean INITIALIZED = initConstants();

    // Resolves the schema type, then registers the enum values in order
    static Connect_Type initRect()
    {
        new org.apache.xmlbeans.impl.schema.SimpleTypeFactory<>(org.apache.poi.schemas.ooxml.system.ooxml.TypeSystemHolder.typeSystem, "stconnecttype97adtype").getType();
        Connect_Type.fromString("none");
        return Connect_Type.fromString("rect");
    }

    static boolean initConstants()
    {
        Connect_Type.fromString("segments");
        Connect_Type.fromString("custom");
        return true;
    }

    final class Connect_Type extends org.apache.xmlbeans.StringEnumAbstractBase
    {
        private static final long serialVersionUID = 1L;
        private static org.apache.xmlbeans.StringEnumAbstractBase.Table table = new org.apache.xmlbeans.StringEnumAbstractBase.Table(
        new Connect_Type[] {
            new Connect_Type("none",  1),
            new Connect_Type("rect",  2),
            new Connect_Type("segments",  3),
            new Connect_Type("custom",  4) }
    );

    private Connect_Type(String s, int i)
    {
        super(s, i);
    }

    public static Connect_Type fromString(String s)
    {
        // The cast holds because the table is built only from Connect_Type instances; a lookup
        // returns the shared entry, so "rect" gives the one with code 2.
        return (Connect_Type)table.forString(s);
    }

    private Object readResolve()
    {
        return table.forInt(this.intValue());
    }
    }
}
