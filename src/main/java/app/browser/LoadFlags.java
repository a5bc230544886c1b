/*
 * Single-bit load flags meant to be combined by ORing their value fields. LOAD_FLAGS_MASK (0xFFFF)
 * covers the low 16 bits, so every flag from 0x0010 to 0x8000 lies inside it, and NONE is zero.
 */
package app.browser;

public enum LoadFlags {
    LOAD_FLAGS_MASK(65535),

    /* This value indicates that there are no special flags for the load. */
    LOAD_FLAGS_NONE(0x0000),

    LOAD_FLAGS_IS_REFRESH(0x0010),
    LOAD_FLAGS_IS_LINK(0x0020),
    LOAD_FLAGS_BYPASS_HISTORY(0x0040),
    LOAD_FLAGS_REPLACE_HISTORY(0x0080),
    LOAD_FLAGS_BYPASS_CACHE(0x0100),
    LOAD_FLAGS_BYPASS_PROXY(0x0200),
    LOAD_FLAGS_CHARSET_CHANGE(0x0400),
    LOAD_FLAGS_STOP_CONTENT(0x0800),
    LOAD_FLAGS_FROM_EXTERNAL(0x1000),
    LOAD_FLAGS_ALLOW_THIRD_PARTY_FIXUP(0x2000),
    LOAD_FLAGS_FIRST_LOAD(0x4000),
    LOAD_FLAGS_ALLOW_POPUPS(0x8000);

    public final int value;
    
    private LoadFlags(int value){
      this.value = value;
    }
}
