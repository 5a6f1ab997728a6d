/*
 * Keeps, per thread, the on-screen search text, its match mode and the group count before the
 * search, so an export on the same thread can read them. Values are set with establecer and read
 * with obtener, and they stay attached to the thread until limpiar removes them.
 */
package Servicios;

/**
 * Contexto por hilo con la búsqueda activa en pantalla, su modo y la cantidad
 * de grupos previa a la búsqueda, para describirlos en la exportación.
 */
public final class ContextoExportacionRedIdentidadTecnicaVisual {
    private static final ThreadLocal<Datos> ACTUAL = new ThreadLocal<>();

    private ContextoExportacionRedIdentidadTecnicaVisual() {}

    public static void establecer(String busqueda, boolean modoTodas, int totalGruposAntesBusqueda) {
        ACTUAL.set(new Datos(busqueda, modoTodas, totalGruposAntesBusqueda));
    }

    /**
     * Returns null when establecer has not run on this thread, or when limpiar has run since.
     */
    public static Datos obtener() {
        return ACTUAL.get();
    }

    public static void limpiar() {
        ACTUAL.remove();
    }

    public static final class Datos {
        private final String busqueda;
        private final boolean modoTodas;
        private final int totalGruposAntesBusqueda;

        private Datos(String busqueda, boolean modoTodas, int totalGruposAntesBusqueda) {
            this.busqueda = limpiar(busqueda);
            this.modoTodas = modoTodas;
            // Negative totals are stored as 0; a null search is stored as an empty string.
            this.totalGruposAntesBusqueda = Math.max(0, totalGruposAntesBusqueda);
        }

        public String getBusqueda() {
            return busqueda;
        }

        public boolean isModoTodas() {
            return modoTodas;
        }

        public int getTotalGruposAntesBusqueda() {
            return totalGruposAntesBusqueda;
        }

        public boolean isBusquedaActiva() {
            return !busqueda.isEmpty();
        }

        public String getModoVisible() {
            return modoTodas ? "Todas" : "Cualquiera";
        }

        /**
         * Empty when no search is active; otherwise, e.g., search "a\nb" with modoTodas true and 5
         * groups gives "Busqueda=a b | ModoBusqueda=Todas | GruposAntesBusqueda=5", and the groups
         * part is dropped when the total is 0.
         */
        public String descripcionCompacta() {
            if (!isBusquedaActiva()) {
                return "";
            }
            return "Busqueda=" + busqueda.replace('\n', ' ').replace('\r', ' ').trim()
                    + " | ModoBusqueda=" + getModoVisible()
                    + (totalGruposAntesBusqueda > 0 ? " | GruposAntesBusqueda=" + totalGruposAntesBusqueda : "");
        }
    }

    private static String limpiar(String s) {
        return s == null ? "" : s.trim();
    }
}
