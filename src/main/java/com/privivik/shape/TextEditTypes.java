package com.privivik.shape;

import org.a.d.cg;

public interface TextEditTypes extends cg {

    Edit_Mode_ST EDIT = initEdit();
    boolean INITIALIZED = initConstants();

    // Resolves the schema type, then registers the enum values in order
    static Edit_Mode_ST initEdit()
    {
        org.a.d.ab schemaType = new org.a.d.a.c.y<>(org.a.c.g.a.a.a.a.a, "stext2fe5type").a;
        Edit_Mode_ST.fromString("view");
        return Edit_Mode_ST.fromString("edit");
    }

    static boolean initConstants()
    {
        Edit_Mode_ST.fromString("backwardCompatible");
        return true;
    }

    final class Edit_Mode_ST extends org.a.d.ag
    {
        private static final long serialVersionUID = 1L;
        private static org.a.d.ag.a table = new org.a.d.ag.a(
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
        return (Edit_Mode_ST)table.a(s);
    }

    private Object readResolve()
    {
        return (Edit_Mode_ST)table.a(this.a);
    }
    }
}
