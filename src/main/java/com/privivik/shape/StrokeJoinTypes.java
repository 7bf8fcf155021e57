/*
 * Declares an XmlBeans string type limited to the join names "round", "bevel" and "miter", coded 1
 * to 3 in array order. The single constant MITER comes from initMiter, which resolves the schema
 * type through SimpleTypeFactory, then looks names up in the enum table and returns the miter
 * entry.
 */
package com.privivik.shape;

import org.apache.xmlbeans.XmlString;

public interface StrokeJoinTypes extends XmlString {

    Join_Style_ST_StrokeType MITER = initMiter();

    // Resolves the schema type, then registers the enum values in order
    static Join_Style_ST_StrokeType initMiter()
    {
        new org.apache.xmlbeans.impl.schema.SimpleTypeFactory<>(org.apache.poi.schemas.ooxml.system.ooxml.TypeSystemHolder.typeSystem, "ststrokejoinstyle3c13type").getType();
        Join_Style_ST_StrokeType.fromString("round");
        Join_Style_ST_StrokeType.fromString("bevel");
        return Join_Style_ST_StrokeType.fromString("miter");
    }

    final class Join_Style_ST_StrokeType extends org.apache.xmlbeans.StringEnumAbstractBase
    {
        private static final long serialVersionUID = 1L;
        private static org.apache.xmlbeans.StringEnumAbstractBase.Table table = new org.apache.xmlbeans.StringEnumAbstractBase.Table(
        new Join_Style_ST_StrokeType[] {
            new Join_Style_ST_StrokeType("round",  1),
            new Join_Style_ST_StrokeType("bevel",  2),
            new Join_Style_ST_StrokeType("miter",  3) }
    );

    private Join_Style_ST_StrokeType(String s, int i)
    {
        super(s, i);
    }

    public static Join_Style_ST_StrokeType fromString(String s)
    {
        return (Join_Style_ST_StrokeType)table.forString(s);
    }

    private Object readResolve()
    {
        // Replaces a deserialised copy with the table entry holding the same code, so code 3
        // yields the miter instance and identity comparisons against MITER still hold.
        return table.forInt(this.intValue());
    }
    }
}
