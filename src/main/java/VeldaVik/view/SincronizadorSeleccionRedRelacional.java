package VeldaVik.view;

import Modelo.Analisis.RedRelacionalIntegradaVisual;

import Servicios.NormalizadorNumeroAbonado;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

/**
 * Sincroniza el nodo seleccionado en el lienzo de la Red relacional con las
 * tablas contextuales localizadas en el panel de detalle.
 *
 * <p>La clase no contiene decisiones de analisis. Su unica
 * responsabilidad es buscar en los modelos ya presentados los registros que
 * respaldan el nodo seleccionado y aplicar esa seleccion en la JTable
 * correspondiente.</p>
 *
 * <p>Las tablas consideradas son: Directas, Contactos comunes, Contactos
 * exclusivos y Nexos. Cuando existe ambiguedad, se usa como regla de prioridad
 * el orden natural de la interfaz: Directas es la fuente mas directa del nodo
 * abonado, seguida por las listas analiticas secundarias.</p>
 */
public final class SincronizadorSeleccionRedRelacional {

    public enum DestinoTabla {
        NINGUNO,
        DIRECTAS,
        CONTACTOS_COMUNES,
        CONTACTOS_EXCLUSIVOS,
        NEXOS
    }

    public static final class Resultado {
        private final DestinoTabla destinoPrincipal;
        private final int directas;
        private final int contactosComunes;
        private final int contactosExclusivos;
        private final int nexos;

        private Resultado(DestinoTabla destinoPrincipal, int directas, int contactosComunes, int contactosExclusivos, int nexos) {
            // A null destination becomes NINGUNO and negative counts become 0, so getTotalFilas
            // never subtracts.
            this.destinoPrincipal = destinoPrincipal == null ? DestinoTabla.NINGUNO : destinoPrincipal;
            this.directas = Math.max(0, directas);
            this.contactosComunes = Math.max(0, contactosComunes);
            this.contactosExclusivos = Math.max(0, contactosExclusivos);
            this.nexos = Math.max(0, nexos);
        }

        public DestinoTabla getDestinoPrincipal() { return destinoPrincipal; }
        public int getDirectas() { return directas; }
        public int getContactosComunes() { return contactosComunes; }
        public int getContactosExclusivos() { return contactosExclusivos; }
        public int getNexos() { return nexos; }
        /**
         * Each count is the number of distinct model rows in one table. A row matched by several
         * nodes counts once, but tables are summed independently.
         */
        public int getTotalFilas() {
            return directas + contactosComunes + contactosExclusivos + nexos;
        }
    }

    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

    public Resultado sincronizar(
            RedRelacionalIntegradaVisual.Nodo nodo,
            JTable tablaDirectas,
            JTable tablaContactosComunes,
            JTable tablaContactosExclusivos,
            JTable tablaNexos) {

        // A null node becomes an empty list, which clears all tables and yields NINGUNO.
        return sincronizarMultiple(
                nodo == null ? Collections.<RedRelacionalIntegradaVisual.Nodo>emptyList()
                             : Collections.singletonList(nodo),
                tablaDirectas,
                tablaContactosComunes,
                tablaContactosExclusivos,
                tablaNexos);
    }

    public Resultado sincronizarMultiple(
            Collection<RedRelacionalIntegradaVisual.Nodo> nodos,
            JTable tablaDirectas,
            JTable tablaContactosComunes,
            JTable tablaContactosExclusivos,
            JTable tablaNexos) {

        // All four tables are cleared before the empty check, so a null or empty selection still
        // leaves every table unselected. Later steps only add to the selection and rely on this
        // reset.
        limpiarSeleccion(tablaDirectas);
        limpiarSeleccion(tablaContactosComunes);
        limpiarSeleccion(tablaContactosExclusivos);
        limpiarSeleccion(tablaNexos);

        if (nodos == null || nodos.isEmpty()) {
            return new Resultado(DestinoTabla.NINGUNO, 0, 0, 0, 0);
        }

        // Recolectamos filas de todos los nodos seleccionados en unas
        // estructuras unicas (LinkedHashSet evita duplicados preservando
        // orden de incorporacion) y al final aplicamos la seleccion
        // una sola vez por tabla. Esto mantiene el comportamiento del
        // caso de un solo nodo (la primera fila se scrolea visible y
        // las siguientes se agregan al selection interval) y soporta
        // la seleccion multiple sobre el cluster sin reseteos parciales.
        Set<Integer> filasDirectas = new LinkedHashSet<>();
        Set<Integer> filasComunes = new LinkedHashSet<>();
        Set<Integer> filasExclusivos = new LinkedHashSet<>();
        Set<Integer> filasNexos = new LinkedHashSet<>();

        for (RedRelacionalIntegradaVisual.Nodo nodo : nodos) {
            // Null entries are skipped without affecting the other nodes.
            if (nodo == null) {
                continue;
            }

            // Analysed subscriber nodes are matched by label against columns 0 and 1 of Directas
            // and Nexos only. Every other node type is matched only against the two contact
            // tables.
            if (nodo.getTipo() == RedRelacionalIntegradaVisual.TipoNodo.ABONADO_ANALIZADO) {
                String etiqueta = limpiar(nodo.getEtiqueta());
                acumularPorTextoExactoEnColumnas(tablaDirectas, etiqueta, filasDirectas, 0, 1);
                acumularPorTextoExactoEnColumnas(tablaNexos, etiqueta, filasNexos, 0, 1);
                continue;
            }

            // Contact keys use the "C:" prefix, matched case-insensitively; "c: 600" gives "600".
            // Without the prefix, the normalised label is used instead.
            String claveContacto = extraerClaveContacto(nodo.getClave());
            if (claveContacto.isEmpty()) {
                claveContacto = normalizador.normalizar(nodo.getEtiqueta());
            }
            // Comunes compares column 0 and Exclusivos compares column 1, both after the same
            // normalisation as the key.
            acumularPorNumeroNormalizado(tablaContactosComunes, claveContacto, filasComunes, 0);
            acumularPorNumeroNormalizado(tablaContactosExclusivos, claveContacto, filasExclusivos, 1);
        }

        // Selection is applied once per table, after every node has been collected, so one node's
        // matches never replace another's.
        aplicarFilasModelo(tablaDirectas, filasDirectas);
        aplicarFilasModelo(tablaContactosComunes, filasComunes);
        aplicarFilasModelo(tablaContactosExclusivos, filasExclusivos);
        aplicarFilasModelo(tablaNexos, filasNexos);

        // Destino principal para feedback: primera tabla con coincidencias
        // en orden de la interfaz.
        DestinoTabla destino;
        // Priority follows the interface order. The per-table counts are still all reported.
        if (!filasDirectas.isEmpty()) {
            destino = DestinoTabla.DIRECTAS;
        } else if (!filasComunes.isEmpty()) {
            destino = DestinoTabla.CONTACTOS_COMUNES;
        } else if (!filasExclusivos.isEmpty()) {
            destino = DestinoTabla.CONTACTOS_EXCLUSIVOS;
        } else if (!filasNexos.isEmpty()) {
            destino = DestinoTabla.NEXOS;
        } else {
            destino = DestinoTabla.NINGUNO;
        }

        return new Resultado(
                destino,
                filasDirectas.size(),
                filasComunes.size(),
                filasExclusivos.size(),
                filasNexos.size());
    }

    public void limpiar(JTable tablaDirectas, JTable tablaContactosComunes, JTable tablaContactosExclusivos, JTable tablaNexos) {
        limpiarSeleccion(tablaDirectas);
        limpiarSeleccion(tablaContactosComunes);
        limpiarSeleccion(tablaContactosExclusivos);
        limpiarSeleccion(tablaNexos);
    }

    private int seleccionarPorTextoExactoEnColumnas(JTable tabla, String buscado, int... columnas) {
        // A blank search returns 0 without scrolling or touching the selection.
        if (tabla == null || buscado == null || buscado.trim().isEmpty() || columnas == null || columnas.length == 0) {
            return 0;
        }

        TableModel modelo = tabla.getModel();
        if (modelo == null) {
            return 0;
        }

        int total = 0;
        for (int fila = 0; fila < modelo.getRowCount(); fila++) {
            boolean coincide = false;
            for (int columna : columnas) {
                if (columna < 0 || columna >= modelo.getColumnCount()) {
                    continue;
                }
                Object valor = modelo.getValueAt(fila, columna);
                String texto = limpiar(String.valueOf(valor));
                if (buscado.equalsIgnoreCase(texto)) {
                    coincide = true;
                    break;
                }
            }
            // The first matching row replaces any earlier selection and later ones are added. Only
            // rows visible in the view are counted.
            if (coincide && seleccionarFilaModelo(tabla, fila, total == 0)) {
                total++;
            }
        }
        mostrarPrimeraSeleccion(tabla);
        return total;
    }

    private int seleccionarPorNumeroNormalizado(JTable tabla, String claveBuscada, int columna) {
        if (tabla == null || claveBuscada == null || claveBuscada.trim().isEmpty()) {
            return 0;
        }

        TableModel modelo = tabla.getModel();
        if (modelo == null || columna < 0 || columna >= modelo.getColumnCount()) {
            return 0;
        }

        int total = 0;
        for (int fila = 0; fila < modelo.getRowCount(); fila++) {
            Object valor = modelo.getValueAt(fila, columna);
            String claveFila = normalizador.normalizar(valor == null ? "" : String.valueOf(valor));
            if (claveBuscada.equalsIgnoreCase(claveFila)) {
                if (seleccionarFilaModelo(tabla, fila, total == 0)) {
                    total++;
                }
            }
        }
        mostrarPrimeraSeleccion(tabla);
        return total;
    }

    /**
     * Acumula en el set de filas la posicion modelo de cada fila cuyo
     * texto exacto coincide con el buscado, comparando como texto pleno
     * sobre las columnas indicadas. Resultado puro: no toca la UI.
     */
    private void acumularPorTextoExactoEnColumnas(JTable tabla, String buscado, Set<Integer> filasModelo, int... columnas) {
        // A blank label is rejected because otherwise it would match every blank cell.
        if (tabla == null || buscado == null || buscado.trim().isEmpty()
                || filasModelo == null || columnas == null || columnas.length == 0) {
            return;
        }
        TableModel modelo = tabla.getModel();
        if (modelo == null) {
            return;
        }
        for (int fila = 0; fila < modelo.getRowCount(); fila++) {
            for (int columna : columnas) {
                if (columna < 0 || columna >= modelo.getColumnCount()) {
                    continue;
                }
                Object valor = modelo.getValueAt(fila, columna);
                // String.valueOf turns a null cell into the text "null" here, while the numeric
                // path below turns it into an empty string.
                String texto = limpiar(String.valueOf(valor));
                if (buscado.equalsIgnoreCase(texto)) {
                    filasModelo.add(fila);
                    // Stop at the first matching column so a row matching both columns is checked
                    // only once.
                    break;
                }
            }
        }
    }

    /**
     * Acumula en el set de filas la posicion modelo de cada fila cuyo
     * numero normalizado en la columna indicada coincide con la clave
     * buscada. Resultado puro: no toca la UI.
     */
    private void acumularPorNumeroNormalizado(JTable tabla, String claveBuscada, Set<Integer> filasModelo, int columna) {
        if (tabla == null || claveBuscada == null || claveBuscada.trim().isEmpty() || filasModelo == null) {
            return;
        }
        TableModel modelo = tabla.getModel();
        if (modelo == null || columna < 0 || columna >= modelo.getColumnCount()) {
            return;
        }
        for (int fila = 0; fila < modelo.getRowCount(); fila++) {
            Object valor = modelo.getValueAt(fila, columna);
            String claveFila = normalizador.normalizar(valor == null ? "" : String.valueOf(valor));
            if (claveBuscada.equalsIgnoreCase(claveFila)) {
                filasModelo.add(fila);
            }
        }
    }

    /**
     * Aplica las filas indicadas en coordenadas del modelo a la tabla,
     * agregandolas via addSelectionInterval. Luego se llama a
     * mostrarPrimeraSeleccion para hacer visible la primera coincidencia.
     */
    private void aplicarFilasModelo(JTable tabla, Set<Integer> filasModelo) {
        if (tabla == null || filasModelo == null || filasModelo.isEmpty()) {
            return;
        }
        ListSelectionModel seleccion = tabla.getSelectionModel();
        for (Integer filaModelo : filasModelo) {
            // Stored indices are checked against the current row count so that an index beyond the
            // model is ignored instead of converted.
            if (filaModelo == null || filaModelo < 0 || filaModelo >= tabla.getModel().getRowCount()) {
                continue;
            }
            // Sets hold model indices, but selection works on view indices. When a sorter or
            // filter is active, -1 means the row is filtered out, so it is skipped rather than
            // selecting a wrong row.
            int filaVista = tabla.convertRowIndexToView(filaModelo);
            if (filaVista < 0) {
                continue;
            }
            seleccion.addSelectionInterval(filaVista, filaVista);
        }
        mostrarPrimeraSeleccion(tabla);
    }

    private boolean seleccionarFilaModelo(JTable tabla, int filaModelo, boolean primera) {
        if (tabla == null || filaModelo < 0 || filaModelo >= tabla.getModel().getRowCount()) {
            return false;
        }
        int filaVista = tabla.convertRowIndexToView(filaModelo);
        if (filaVista < 0) {
            return false;
        }
        ListSelectionModel seleccion = tabla.getSelectionModel();
        if (primera) {
            seleccion.setSelectionInterval(filaVista, filaVista);
        } else {
            seleccion.addSelectionInterval(filaVista, filaVista);
        }
        return true;
    }

    private void mostrarPrimeraSeleccion(JTable tabla) {
        if (tabla == null || tabla.getSelectedRowCount() <= 0) {
            return;
        }
        // getSelectedRows is in ascending view order, so this scrolls to the topmost selected row,
        // not the first one added.
        int vista = tabla.getSelectedRows()[0];
        if (vista >= 0) {
            // Column 0 with spacing included is enough to bring the row into vertical view.
            tabla.scrollRectToVisible(tabla.getCellRect(vista, 0, true));
        }
    }

    private void limpiarSeleccion(JTable tabla) {
        if (tabla != null) {
            tabla.clearSelection();
        }
    }

    private String extraerClaveContacto(String claveNodo) {
        String clave = limpiar(claveNodo);
        // The case-insensitive regionMatches returns false for strings shorter than two
        // characters, so no substring error occurs.
        if (!clave.regionMatches(true, 0, "C:", 0, 2)) {
            return "";
        }
        // Trimmed again so that a space after the prefix does not become part of the key.
        return limpiar(clave.substring(2));
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
