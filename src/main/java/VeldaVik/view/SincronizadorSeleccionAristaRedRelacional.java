/*
 * Mirrors a selected edge of the network drawing as a row selection in the matching result table.
 * All four tables are cleared first. Both end labels are then taken from the network, falling back
 * to the edge's own labels. Direct and nexus edges select rows holding the pair in either column
 * order. Any other edge is treated as a subscriber–contact link and goes to the common-contacts or
 * exclusive-contacts table. The Resultado reports which table was used and how many rows ended up
 * selected.
 */
package VeldaVik.view;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual.Nodo;
import Modelo.Analisis.RedRelacionalIntegradaVisual.TipoArista;
import Modelo.Analisis.RedRelacionalIntegradaVisual.TipoNodo;
import Modelo.Analisis.RegionAristaRedRelacionalVisual;

import Servicios.NormalizadorNumeroAbonado;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public final class SincronizadorSeleccionAristaRedRelacional {
    /**
     * NINGUNO means no table received a selection.
     */
    public enum Destino {
        DIRECTAS,
        CONTACTOS_COMUNES,
        CONTACTOS_EXCLUSIVOS,
        NEXOS,
        NINGUNO
    }

    public static final class Resultado {
        private final Destino destino;
        private final int filasSeleccionadas;

        /**
         * A null destination becomes NINGUNO, and negative counts are clamped to 0.
         */
        public Resultado(Destino destino, int filasSeleccionadas) {
            this.destino = destino == null ? Destino.NINGUNO : destino;
            this.filasSeleccionadas = Math.max(0, filasSeleccionadas);
        }

        public Destino getDestino() {
            return destino;
        }

        public int getFilasSeleccionadas() {
            return filasSeleccionadas;
        }

        public boolean tieneCoincidencia() {
            return filasSeleccionadas > 0;
        }
    }

    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

    public Resultado sincronizar(RegionAristaRedRelacionalVisual arista,
            RedRelacionalIntegradaVisual redVisible,
            JTable directas,
            JTable comunes,
            JTable exclusivos,
            JTable nexos) {
        // Clearing happens before the null checks, so an earlier edge's selection never lingers,
        // even on an early return.
        limpiar(directas, comunes, exclusivos, nexos);
        if (arista == null || redVisible == null) {
            return new Resultado(Destino.NINGUNO, 0);
        }

        String etiquetaA = etiqueta(redVisible, arista.getClaveA(), arista.getEtiquetaA());
        String etiquetaB = etiqueta(redVisible, arista.getClaveB(), arista.getEtiquetaB());
        TipoArista tipo = arista.getTipo();

        if (tipo == TipoArista.COMUNICACION_DIRECTA) {
            int filas = seleccionarPar(directas, etiquetaA, etiquetaB, 0, 1);
            return new Resultado(Destino.DIRECTAS, filas);
        }
        if (tipo == TipoArista.NEXO) {
            int filas = seleccionarPar(nexos, etiquetaA, etiquetaB, 0, 1);
            return new Resultado(Destino.NEXOS, filas);
        }

        // Every other edge type arrives here and is handled as a subscriber–contact link.
        Nodo nodoA = nodo(redVisible, arista.getClaveA());
        Nodo nodoB = nodo(redVisible, arista.getClaveB());
        Nodo abonado;
        Nodo contacto;
        // If exactly one end is an analysed subscriber, that end is the subscriber. If both or
        // neither are, A is taken as the subscriber and B as the contact.
        if (esAbonadoAnalizado(nodoA) && !esAbonadoAnalizado(nodoB)) {
            abonado = nodoA;
            contacto = nodoB;
        } else if (esAbonadoAnalizado(nodoB) && !esAbonadoAnalizado(nodoA)) {
            abonado = nodoB;
            contacto = nodoA;
        } else {
            abonado = nodoA;
            contacto = nodoB;
        }

        // If the contact is not in the network, the label of the end that is not an analysed
        // subscriber is used. The subscriber label is then whichever edge label differs from the
        // contact's.
        String visibleContacto = contacto == null
                ? (!esAbonadoAnalizado(nodoA) ? etiquetaA : etiquetaB)
                : contacto.getEtiqueta();
        String visibleAbonado = abonado == null ? (visibleContacto.equals(etiquetaA) ? etiquetaB : etiquetaA) : abonado.getEtiqueta();

        // A contact typed CONTACTO_COMUN selects rows by the contact in column 0 only.
        if (contacto != null && contacto.getTipo() == TipoNodo.CONTACTO_COMUN) {
            int filas = seleccionarValor(comunes, visibleContacto, 0);
            return new Resultado(Destino.CONTACTOS_COMUNES, filas);
        }

        // Otherwise the exclusive table is searched for the subscriber/contact pair. If no row
        // matches, the common table by contact is the fallback, and NINGUNO is returned when that
        // also finds nothing.
        int filas = seleccionarPar(exclusivos, visibleAbonado, visibleContacto, 0, 1);
        if (filas > 0) {
            return new Resultado(Destino.CONTACTOS_EXCLUSIVOS, filas);
        }
        filas = seleccionarValor(comunes, visibleContacto, 0);
        return new Resultado(filas > 0 ? Destino.CONTACTOS_COMUNES : Destino.NINGUNO, filas);
    }

    /**
     * Accepts any number of tables; a null array or null entries are skipped.
     */
    public void limpiar(JTable... tablas) {
        if (tablas == null) {
            return;
        }
        for (JTable tabla : tablas) {
            if (tabla != null) {
                tabla.clearSelection();
            }
        }
    }

    private int seleccionarPar(JTable tabla, String a, String b, int colA, int colB) {
        if (tabla == null || tabla.getModel() == null) {
            return 0;
        }
        List<Integer> filasModelo = new ArrayList<>();
        TableModel m = tabla.getModel();
        for (int fila = 0; fila < m.getRowCount(); fila++) {
            String x = valor(m, fila, colA);
            String y = valor(m, fila, colB);
            // Either column order matches, so a row listing B then A also matches edge A–B.
            if ((coincide(x, a) && coincide(y, b)) || (coincide(x, b) && coincide(y, a))) {
                filasModelo.add(fila);
            }
        }
        return seleccionarFilasModelo(tabla, filasModelo);
    }

    private int seleccionarValor(JTable tabla, String valor, int columna) {
        if (tabla == null || tabla.getModel() == null) {
            return 0;
        }
        List<Integer> filasModelo = new ArrayList<>();
        TableModel m = tabla.getModel();
        for (int fila = 0; fila < m.getRowCount(); fila++) {
            if (coincide(valor(m, fila, columna), valor)) {
                filasModelo.add(fila);
            }
        }
        return seleccionarFilasModelo(tabla, filasModelo);
    }

    /**
     * Model rows are converted to view rows, and rows hidden by a filter give −1 and are not
     * counted. After selecting, the view scrolls to the first selected row, so the returned count
     * is the rows actually selected.
     */
    private int seleccionarFilasModelo(JTable tabla, List<Integer> filasModelo) {
        if (tabla == null || filasModelo == null || filasModelo.isEmpty()) {
            return 0;
        }
        int seleccionadas = 0;
        tabla.clearSelection();
        for (Integer filaModelo : filasModelo) {
            if (filaModelo == null) {
                continue;
            }
            int filaVista = tabla.convertRowIndexToView(filaModelo);
            if (filaVista < 0) {
                continue;
            }
            tabla.addRowSelectionInterval(filaVista, filaVista);
            seleccionadas++;
        }
        if (seleccionadas > 0) {
            int primera = tabla.getSelectedRow();
            if (primera >= 0) {
                tabla.scrollRectToVisible(tabla.getCellRect(primera, 0, true));
            }
        }
        return seleccionadas;
    }

    private Nodo nodo(RedRelacionalIntegradaVisual red, String clave) {
        if (red == null || clave == null) {
            return null;
        }
        for (Nodo n : red.getNodos()) {
            if (n != null && clave.equals(n.getClave())) {
                return n;
            }
        }
        return null;
    }

    /**
     * Uses the network node's label when the key is found, otherwise the edge's own label; both
     * are trimmed, and null becomes "".
     */
    private String etiqueta(RedRelacionalIntegradaVisual red, String clave, String respaldo) {
        Nodo n = nodo(red, clave);
        return n == null ? limpiar(respaldo) : limpiar(n.getEtiqueta());
    }

    private boolean esAbonadoAnalizado(Nodo n) {
        return n != null && n.getTipo() == TipoNodo.ABONADO_ANALIZADO;
    }

    /**
     * Values match when the trimmed strings are equal ignoring case, or when both normalize to the
     * same non-empty number.
     */
    private boolean coincide(String a, String b) {
        String aa = limpiar(a);
        String bb = limpiar(b);
        if (aa.equalsIgnoreCase(bb)) {
            return true;
        }
        String na = normalizador.normalizar(aa);
        String nb = normalizador.normalizar(bb);
        return !na.isEmpty() && !nb.isEmpty() && na.equalsIgnoreCase(nb);
    }

    /**
     * Out-of-range rows or columns give an empty string instead of throwing.
     */
    private String valor(TableModel m, int fila, int columna) {
        if (m == null || fila < 0 || fila >= m.getRowCount() || columna < 0 || columna >= m.getColumnCount()) {
            return "";
        }
        Object v = m.getValueAt(fila, columna);
        return v == null ? "" : String.valueOf(v).trim();
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
