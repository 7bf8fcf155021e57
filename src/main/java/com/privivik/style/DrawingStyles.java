package com.privivik.style;

import org.a.d.cg;

public interface DrawingStyles extends cg {

    Connect_Type RECT = initRect();
    boolean INITIALIZED = initConstants();

    // Resolves the schema type, then registers the enum values in order
    static Connect_Type initRect()
    {
        org.a.d.ab schemaType = new org.a.d.a.c.y<>(org.a.c.g.a.a.a.a.a, "stconnecttype97adtype").a;
        Connect_Type.fromString("none");
        return Connect_Type.fromString("rect");
    }

    static boolean initConstants()
    {
        Connect_Type.fromString("segments");
        Connect_Type.fromString("custom");
        return true;
    }

    final class Connect_Type extends org.a.d.ag
    {
        private static final long serialVersionUID = 1L;
        private static org.a.d.ag.a table = new org.a.d.ag.a(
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
        return (Connect_Type)table.a(s);
    }

    private Object readResolve()
    {
        return (Connect_Type)table.a(this.a);
    }
    }
}
