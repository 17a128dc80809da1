package com.pridenia.sage;

public final class R {
    private R() { }
    public static final class xml { private xml() { } public static int sage_reader = 2130903040; }
    public static final class string { private string() { } public static int reader_name = 2130837505; public static int reader_about = 2130837504; }
    public static final class mipmap { private mipmap() { } public static int ic_launcher = 2130771968; }
}
