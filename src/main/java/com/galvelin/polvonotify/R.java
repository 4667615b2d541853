package com.galvelin.polvonotify;

/**
 * Recursos Android do plugin: apenas o icone da notificacao.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_polvo_notify = 0x7f060002;

        private drawable() {}
    }
}
