/*
 * Declares an XmlBeans string type whose values come from a fixed enumeration of "view", "edit"
 * and "backwardCompatible", coded 1 to 3 in array order. Interface fields initialise in
 * declaration order, so EDIT runs initEdit before INITIALIZED runs initConstants.
 */
package com.privivik.shape;

import org.apache.xmlbeans.XmlString;

public interface ExtensionEditTypes extends XmlString {

    Edit_Mode_ST EDIT = initEdit();
    boolean INITIALIZED = initConstants();

    // Resolves the schema type, then registers the enum values in order
    static Edit_Mode_ST initEdit()
    {
        new org.apache.xmlbeans.impl.schema.SimpleTypeFactory<>(org.apache.poi.schemas.ooxml.system.ooxml.TypeSystemHolder.typeSystem, "stext2fe5type").getType();
        Edit_Mode_ST.fromString("view");
        return Edit_Mode_ST.fromString("edit");
    }

    static boolean initConstants()
    {
        Edit_Mode_ST.fromString("backwardCompatible");
        return true;
    }

    final class Edit_Mode_ST extends org.apache.xmlbeans.StringEnumAbstractBase
    {
        private static final long serialVersionUID = 1L;
        /**
         * fromString looks names up in this table, and readResolve maps a deserialised copy back
         * by its code, so code 2 returns this table's edit instance and each value keeps one
         * shared instance.
         */
        private static org.apache.xmlbeans.StringEnumAbstractBase.Table table = new org.apache.xmlbeans.StringEnumAbstractBase.Table(
        new Edit_Mode_ST[] {
            new Edit_Mode_ST("view",  1),
            new Edit_Mode_ST("edit",  2),
            new Edit_Mode_ST("backwardCompatible",  3) }
    );

    private Edit_Mode_ST(String s, int i)
    {
        super(s, i);
    }

    public static Edit_Mode_ST fromString(String s)
    {
        return (Edit_Mode_ST)table.forString(s);
    }

    private Object readResolve()
    {
        return table.forInt(this.intValue());
    }
    }
}
