/*
 * Filters a table's rows by several search terms in two steps. preparar reads every model row and
 * records which rows match in a BitSet snapshot, and it can run away from the table because it
 * stops when the thread is interrupted. aplicar then installs a RowFilter that looks up that
 * snapshot, joined with AND to any filter the table's existing sorter already had. The sorter
 * found before, the sorter used, the filter found before and the model are kept as client
 * properties on the JTable, so later aplicar calls reuse them and limpiar can restore the earlier
 * state and then erase them.
 */
package Servicios;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Filtro analítico por términos múltiples sobre las filas del modelo de una tabla.
 *
 * <p>Las coincidencias se calculan sobre todas las filas del modelo y luego se
 * combinan con el filtro que la tabla ya tuviera en su ordenador de filas.</p>
 */
public final class ServicioFiltroMultipleAnalitico {

    /**
     * Client property key for the row sorter the table had before the first aplicar, which limpiar
     * reinstalls.
     */
    private static final String PROP_SORTER_ORIGINAL =
            "beldelor.filtroMultipleAnalitico.sorterOriginal";
    /**
     * Key for the sorter this service filters through; while it is set, tieneFiltroPropio reports
     * true.
     */
    private static final String PROP_SORTER_USADO =
            "beldelor.filtroMultipleAnalitico.sorterUsado";
    /**
     * Key for the filter the reused sorter had before, which is combined with the term filter and
     * restored by limpiar.
     */
    private static final String PROP_FILTRO_PREVIO =
            "beldelor.filtroMultipleAnalitico.filtroPrevio";
    /**
     * Key for the model the sorter was set up for; limpiar restores nothing unless the table still
     * shows this model.
     */
    private static final String PROP_MODELO =
            "beldelor.filtroMultipleAnalitico.modelo";

    /** Resultado calculado antes de aplicar el filtro a la tabla. */
    public static final class Preparacion {
        private final TableModel modelo;
        private final BitSet filasCoincidentes;
        private final int filasTotales;
        private final int coincidencias;
        private final boolean limpiar;
        private final boolean soportada;
        private final String mensaje;

        /**
         * The BitSet is cloned, so later changes to the caller's set cannot alter an already built
         * snapshot. A null set becomes empty, negative counts become 0 and a null message becomes
         * "".
         */
        private Preparacion(TableModel modelo,
                            BitSet filasCoincidentes,
                            int filasTotales,
                            int coincidencias,
                            boolean limpiar,
                            boolean soportada,
                            String mensaje) {
            this.modelo = modelo;
            this.filasCoincidentes = filasCoincidentes == null
                    ? new BitSet()
                    : (BitSet) filasCoincidentes.clone();
            this.filasTotales = Math.max(0, filasTotales);
            this.coincidencias = Math.max(0, coincidencias);
            this.limpiar = limpiar;
            this.soportada = soportada;
            this.mensaje = mensaje == null ? "" : mensaje;
        }

        public TableModel getModelo() { return modelo; }
        public int getFilasTotales() { return filasTotales; }
        public int getCoincidencias() { return coincidencias; }
        public boolean isLimpiar() { return limpiar; }
        public boolean isSoportada() { return soportada; }
        public String getMensaje() { return mensaje; }

        /**
         * Negative indices are rejected before calling BitSet.get, which would throw on them. Rows
         * past the scanned range read as unset and so are excluded.
         */
        private boolean incluye(int filaModelo) {
            return filaModelo >= 0 && filasCoincidentes.get(filaModelo);
        }
    }

    /**
     * Returns a snapshot without touching the table. Example: query "Ana, López" with exigirTodos
     * true gives the terms "ana" and "lopez". A row with "Ana María" in one column and "LOPEZ" in
     * another is marked, because each term only needs to appear in some column. With exigirTodos
     * false, either term alone is enough.
     */
    public Preparacion preparar(JTable tabla, String consulta, boolean exigirTodos) {
        if (tabla == null || tabla.getModel() == null) {
            return new Preparacion(null, null, 0, 0, false, false,
                    "La tabla no está disponible.");
        }

        TableModel modelo = tabla.getModel();
        // Paginated models yield an unsupported result, which aplicar passes on as the message
        // without filtering.
        if (esModeloPaginado(modelo)) {
            return new Preparacion(modelo, null, modelo.getRowCount(), 0,
                    false, false,
                    "Esta vista usa paginación de Base de Datos; utilice su buscador paginado específico.");
        }

        List<String> terminos = terminos(consulta);
        int filas = modelo.getRowCount();
        // A query with no usable terms yields limpiar=true and counts every row as a match, so
        // aplicar removes the filter instead of hiding everything.
        if (terminos.isEmpty()) {
            return new Preparacion(modelo, null, filas, filas, true, true,
                    "Filtro limpiado.");
        }

        BitSet coincidencias = new BitSet(filas);
        int total = 0;
        int columnas = modelo.getColumnCount();
        for (int fila = 0; fila < filas; fila++) {
            // On interruption the partial bitset is marked unsupported, so aplicar only returns
            // "Búsqueda cancelada." and leaves the table unchanged.
            if (Thread.currentThread().isInterrupted()) {
                return new Preparacion(modelo, coincidencias, filas, total,
                        false, false, "Búsqueda cancelada.");
            }
            boolean incluir = exigirTodos
                    ? coincideTodos(modelo, fila, columnas, terminos)
                    : coincideCualquiera(modelo, fila, columnas, terminos);
            if (incluir) {
                coincidencias.set(fila);
                total++;
            }
        }

        return new Preparacion(modelo, coincidencias, filas, total, false, true,
                total + " resultado(s) de " + filas + " fila(s).");
    }

    /**
     * Checks run in this order: missing input, unsupported snapshot, a model swapped since
     * preparar (compared by identity, because the bit positions are model row indices of the old
     * model), then clear request. Only after these does it install the term filter.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String aplicar(JTable tabla, Preparacion preparacion) {
        if (tabla == null || preparacion == null) {
            return "La búsqueda preparada no está disponible.";
        }
        if (!preparacion.isSoportada()) {
            return preparacion.getMensaje();
        }
        if (tabla.getModel() != preparacion.getModelo()) {
            return "La tabla cambió mientras se calculaba el filtro; vuelva a intentar.";
        }

        if (preparacion.isLimpiar()) {
            limpiar(tabla);
            return preparacion.getMensaje();
        }

        TableModel modelo = tabla.getModel();
        // A sorter installed by an earlier aplicar on the same model is reused without touching
        // the stored keys. This keeps the filter captured the first time as the one to combine,
        // instead of capturing this service's own filter as the previous filter and stacking the
        // filters.
        Object sorterGuardado = tabla.getClientProperty(PROP_SORTER_USADO);
        final TableRowSorter sorter;
        if (sorterGuardado instanceof TableRowSorter<?> s
                && s.getModel() == modelo) {
            sorter = s;
        } else {
            // First application on this model: remember whatever sorter the table has, even null,
            // so limpiar can put it back.
            RowSorter<? extends TableModel> actual = tabla.getRowSorter();
            tabla.putClientProperty(PROP_SORTER_ORIGINAL, actual);
            // An existing TableRowSorter over the same model is kept, preserving its sort keys,
            // and its current filter is saved to be ANDed with the term filter.
            if (actual instanceof TableRowSorter<?> s && s.getModel() == modelo) {
                sorter = s;
                tabla.putClientProperty(PROP_FILTRO_PREVIO, s.getRowFilter());
            } else {
                // Otherwise a fresh sorter replaces the current one. There is no earlier filter to
                // combine with.
                sorter = new TableRowSorter<>(modelo);
                tabla.putClientProperty(PROP_FILTRO_PREVIO, null);
                tabla.setRowSorter(sorter);
            }
            tabla.putClientProperty(PROP_SORTER_USADO, sorter);
            tabla.putClientProperty(PROP_MODELO, modelo);
        }

        Preparacion p = preparacion;
        // TableRowSorter entries use the model row index (an Integer) as their identifier, so the
        // lookup stays correct after sorting. Any other identifier type is excluded.
        RowFilter<Object, Object> propio = new RowFilter<>() {
            @Override
            public boolean include(Entry<?, ?> entry) {
                Object id = entry.getIdentifier();
                if (!(id instanceof Integer filaModelo)) {
                    return false;
                }
                return p.incluye(filaModelo);
            }
        };

        Object previoObj = tabla.getClientProperty(PROP_FILTRO_PREVIO);
        // andFilter shows a row only if both the earlier filter and the term filter accept it.
        if (previoObj instanceof RowFilter<?, ?> previo) {
            RowFilter<Object, Object> rf = (RowFilter<Object, Object>) previo;
            List<RowFilter<Object, Object>> filtros = new ArrayList<>();
            filtros.add(rf);
            filtros.add(propio);
            sorter.setRowFilter(RowFilter.andFilter(filtros));
        } else {
            sorter.setRowFilter(propio);
        }

        return preparacion.getMensaje();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void limpiar(JTable tabla) {
        if (tabla == null) {
            return;
        }

        Object usado = tabla.getClientProperty(PROP_SORTER_USADO);
        Object original = tabla.getClientProperty(PROP_SORTER_ORIGINAL);
        Object previo = tabla.getClientProperty(PROP_FILTRO_PREVIO);
        Object modelo = tabla.getClientProperty(PROP_MODELO);

        if (usado instanceof TableRowSorter<?> sorter
                && modelo == tabla.getModel()
                && tabla.getRowSorter() == sorter) {
            TableRowSorter rs = (TableRowSorter) sorter;
            if (original == sorter) {
                RowFilter<Object, Object> filtroPrevio = previo instanceof RowFilter<?, ?> rf
                        ? (RowFilter<Object, Object>) rf
                        : null;
                rs.setRowFilter(filtroPrevio);
            } else {
                tabla.setRowSorter(original instanceof RowSorter<?> rs2
                        ? (RowSorter<? extends TableModel>) rs2
                        : null);
            }
        }

        tabla.putClientProperty(PROP_SORTER_ORIGINAL, null);
        tabla.putClientProperty(PROP_SORTER_USADO, null);
        tabla.putClientProperty(PROP_FILTRO_PREVIO, null);
        tabla.putClientProperty(PROP_MODELO, null);
    }

    public boolean tieneFiltroPropio(JTable tabla) {
        return tabla != null && tabla.getClientProperty(PROP_SORTER_USADO) != null;
    }

    /**
     * Every term must appear as a substring of the normalized text of at least one non-null cell.
     * The terms may be in different columns. The first term found nowhere rejects the row.
     */
    private static boolean coincideTodos(TableModel modelo,
                                         int fila,
                                         int columnas,
                                         List<String> terminos) {
        for (String termino : terminos) {
            boolean encontrado = false;
            for (int col = 0; col < columnas; col++) {
                Object valor = modelo.getValueAt(fila, col);
                if (valor != null
                        && normalizar(String.valueOf(valor)).contains(termino)) {
                    encontrado = true;
                    break;
                }
            }
            if (!encontrado) {
                return false;
            }
        }
        return true;
    }

    /**
     * Any single term found in any non-null cell accepts the row. With no columns, nothing
     * matches.
     */
    private static boolean coincideCualquiera(TableModel modelo,
                                              int fila,
                                              int columnas,
                                              List<String> terminos) {
        for (int col = 0; col < columnas; col++) {
            Object valor = modelo.getValueAt(fila, col);
            if (valor == null) {
                continue;
            }
            String texto = normalizar(String.valueOf(valor));
            for (String termino : terminos) {
                if (texto.contains(termino)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits on runs of CR, LF, comma, semicolon or pipe; spaces do not split, so "juan perez"
     * stays one term. Parts are normalized, empties are dropped and duplicates are removed in
     * first-seen order. Example: "Peña; pena|, ANA" gives ["pena", "ana"].
     */
    private static List<String> terminos(String consulta) {
        LinkedHashSet<String> unicos = new LinkedHashSet<>();
        String bruto = consulta == null ? "" : consulta.trim();
        for (String parte : bruto.split("[\\r\\n,;|]+")) {
            String n = normalizar(parte);
            if (!n.isEmpty()) {
                unicos.add(n);
            }
        }
        return new ArrayList<>(unicos);
    }

    /**
     * Walks up the class hierarchy comparing fully qualified names, so subclasses of the paginated
     * model are detected too. A null model is not paginated.
     */
    private static boolean esModeloPaginado(TableModel modelo) {
        Class<?> tipo = modelo == null ? null : modelo.getClass();
        while (tipo != null) {
            if ("Modelo.ModeloTablaEventosBeldelorPaginado".equals(tipo.getName())) {
                return true;
            }
            tipo = tipo.getSuperclass();
        }
        return false;
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, and \p{M} removes the
     * marks. The text is then lowercased with the root locale and trimmed, so "  Éxito " becomes
     * "exito" and matching ignores accents and case.
     */
    private static String normalizar(String texto) {
        if (texto == null) {
            return "";
        }
        String s = Normalizer.normalize(texto, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .trim();
        return s;
    }
}
