package com.privivik.shape;

import org.a.d.cg;

public interface StrokeJoinTypes extends cg {

    Join_Style_ST_StrokeType MITER = initMiter();

    // Resolves the schema type, then registers the enum values in order
    static Join_Style_ST_StrokeType initMiter()
    {
        org.a.d.ab schemaType = new org.a.d.a.c.y<>(org.a.c.g.a.a.a.a.a, "ststrokejoinstyle3c13type").a;
        Join_Style_ST_StrokeType.fromString("round");
        Join_Style_ST_StrokeType.fromString("bevel");
        return Join_Style_ST_StrokeType.fromString("miter");
    }

    final class Join_Style_ST_StrokeType extends org.a.d.ag
    {
        private static final long serialVersionUID = 1L;
        private static org.a.d.ag.a table = new org.a.d.ag.a(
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
        return (Join_Style_ST_StrokeType)table.a(s);
    }

    private Object readResolve()
    {
        return (Join_Style_ST_StrokeType)table.a(this.a);
    }
    }
}
