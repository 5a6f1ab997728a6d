/*
 * Turns the rows selected in one of four result tables into keys of nodes in the visible network.
 * Each selected view row is converted to a model row. Cells from column 0 and/or column 1 are then
 * matched to nodes by label or by normalized number. The two contact sources also add analysed
 * subscribers linked to the contact. Keys are collected in a LinkedHashSet, so repeats collapse
 * and first-seen order is kept.
 */
package VeldaVik.view;

import Modelo.Analisis.RedRelacionalIntegradaVisual;
import Modelo.Analisis.RedRelacionalIntegradaVisual.Arista;
import Modelo.Analisis.RedRelacionalIntegradaVisual.Nodo;
import Modelo.Analisis.RedRelacionalIntegradaVisual.TipoNodo;

import Servicios.NormalizadorNumeroAbonado;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public final class SelectorRedRelacionalDesdeTabla {

    /**
     * The table the selection comes from; it decides which columns are read and whether linked
     * subscribers are added.
     */
    public enum OrigenTabla {
        DIRECTAS,
        CONTACTOS_COMUNES,
        CONTACTOS_EXCLUSIVOS,
        NEXOS
    }

    /**
     * Shared number normalizer used to compare cell text with node labels and keys.
     */
    private final NormalizadorNumeroAbonado normalizador = new NormalizadorNumeroAbonado();

    public List<String> resolver(RedRelacionalIntegradaVisual redVisible, JTable tabla, OrigenTabla origen) {
        LinkedHashSet<String> claves = new LinkedHashSet<>();
        // A missing network, table or source yields an empty modifiable list.
        if (redVisible == null || tabla == null || origen == null) {
            return new ArrayList<>();
        }

        int[] filasVista = tabla.getSelectedRows();
        if (filasVista == null || filasVista.length == 0) {
            return new ArrayList<>();
        }

        TableModel modelo = tabla.getModel();
        if (modelo == null) {
            return new ArrayList<>();
        }

        for (int filaVista : filasVista) {
            // Selected indexes are in view order. Converting them is needed when the table is
            // sorted or filtered; otherwise the wrong model row would be read.
            int filaModelo = tabla.convertRowIndexToModel(filaVista);
            if (filaModelo < 0 || filaModelo >= modelo.getRowCount()) {
                continue;
            }

            switch (origen) {
                case DIRECTAS:
                case NEXOS:
                    // Columns 0 and 1 are resolved separately against any node type, and a cell
                    // that matches nothing adds nothing.
                    agregarNodoPorVisible(redVisible, valor(modelo, filaModelo, 0), claves);
                    agregarNodoPorVisible(redVisible, valor(modelo, filaModelo, 1), claves);
                    break;
                case CONTACTOS_COMUNES:
                    // Column 0 is resolved as a contact, and the result also includes every
                    // analysed subscriber joined to it by an edge.
                    agregarContactoYVecinos(redVisible, valor(modelo, filaModelo, 0), claves);
                    break;
                case CONTACTOS_EXCLUSIVOS:
                    // Se intenta con el contacto de la columna 1; si no aporta claves, se usa la columna 0.
                    int cantidadAntes = claves.size();
                    agregarContactoYVecinos(redVisible, valor(modelo, filaModelo, 1), claves);
                    // The size also stays the same when the contact's keys were already collected
                    // from an earlier row, so column 0 is tried in that case too.
                    if (claves.size() == cantidadAntes) {
                        agregarNodoPorVisible(redVisible, valor(modelo, filaModelo, 0), claves);
                    }
                    break;
                default:
                    break;
            }
        }

        return new ArrayList<>(claves);
    }

    /**
     * Returns the user-facing table name; null falls back to the generic name.
     */
    public String nombreVisible(OrigenTabla origen) {
        if (origen == null) {
            return "tabla relacional";
        }
        switch (origen) {
            case DIRECTAS:
                return "Directas";
            case CONTACTOS_COMUNES:
                return "Contactos comunes";
            case CONTACTOS_EXCLUSIVOS:
                return "Contactos del abonado / exclusivos";
            case NEXOS:
                return "Nexos";
            default:
                return "tabla relacional";
        }
    }

    /**
     * Adds the contact's key, then scans every edge touching that key and adds the far end only if
     * it is an ABONADO_ANALIZADO node. Other neighbours are ignored, and an unresolved contact
     * adds nothing.
     */
    private void agregarContactoYVecinos(RedRelacionalIntegradaVisual red, String visibleContacto,
            Set<String> destino) {
        Nodo contacto = buscarNodoContacto(red, visibleContacto);
        if (contacto == null) {
            return;
        }
        destino.add(contacto.getClave());
        for (Arista arista : red.getAristas()) {
            if (arista == null) {
                continue;
            }
            String otra = null;
            if (contacto.getClave().equals(arista.getClaveA())) {
                otra = arista.getClaveB();
            } else if (contacto.getClave().equals(arista.getClaveB())) {
                otra = arista.getClaveA();
            }
            if (otra == null) {
                continue;
            }
            Nodo vecino = buscarNodoPorClave(red, otra);
            if (vecino != null && vecino.getTipo() == TipoNodo.ABONADO_ANALIZADO) {
                destino.add(vecino.getClave());
            }
        }
    }

    private void agregarNodoPorVisible(RedRelacionalIntegradaVisual red, String visible,
            Collection<String> destino) {
        Nodo nodo = buscarNodo(red, visible, false);
        if (nodo != null) {
            destino.add(nodo.getClave());
        }
    }

    private Nodo buscarNodoContacto(RedRelacionalIntegradaVisual red, String visible) {
        return buscarNodo(red, visible, true);
    }

    /**
     * Three passes, and the first match wins: exact trimmed label ignoring case, then the
     * normalized number against "C:"-prefixed keys and normalized labels, then (for contacts only)
     * the label again with analysed subscribers allowed. With preferirContacto the first two
     * passes skip ABONADO_ANALIZADO nodes. So if a contact and a subscriber share a label, the
     * contact is returned.
     */
    private Nodo buscarNodo(RedRelacionalIntegradaVisual red, String visible, boolean preferirContacto) {
        if (red == null) {
            return null;
        }
        String texto = limpiar(visible);
        // Blank or null text matches no node.
        if (texto.isEmpty()) {
            return null;
        }
        for (Nodo nodo : red.getNodos()) {
            if (nodo == null) {
                continue;
            }
            if (preferirContacto && nodo.getTipo() == TipoNodo.ABONADO_ANALIZADO) {
                continue;
            }
            if (texto.equalsIgnoreCase(limpiar(nodo.getEtiqueta()))) {
                return nodo;
            }
        }
        String numero = normalizador.normalizar(texto);
        // The numeric pass runs only when normalization leaves some text to compare.
        if (!numero.isEmpty()) {
            for (Nodo nodo : red.getNodos()) {
                if (nodo == null) {
                    continue;
                }
                if (preferirContacto && nodo.getTipo() == TipoNodo.ABONADO_ANALIZADO) {
                    continue;
                }
                String clave = limpiar(nodo.getClave());
                // For keys starting with "C:" in any case, the part after the prefix is normalized
                // and compared as a number.
                if (clave.regionMatches(true, 0, "C:", 0, 2)) {
                    String claveNumero = normalizador.normalizar(clave.substring(2));
                    if (numero.equalsIgnoreCase(claveNumero)) {
                        return nodo;
                    }
                }
                String etiquetaNumero = normalizador.normalizar(nodo.getEtiqueta());
                // Labels that normalize to nothing are skipped, so they cannot match.
                if (!etiquetaNumero.isEmpty() && numero.equalsIgnoreCase(etiquetaNumero)) {
                    return nodo;
                }
            }
        }
        // Last resort for contact searches: analysed subscribers are now allowed, so a label still
        // resolves when no contact node carries it.
        if (preferirContacto) {
            for (Nodo nodo : red.getNodos()) {
                if (nodo == null) {
                    continue;
                }
                if (texto.equalsIgnoreCase(limpiar(nodo.getEtiqueta()))) {
                    return nodo;
                }
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive key lookup by linear scan; null gives null.
     */
    private Nodo buscarNodoPorClave(RedRelacionalIntegradaVisual red, String clave) {
        if (red == null || clave == null) {
            return null;
        }
        for (Nodo nodo : red.getNodos()) {
            if (nodo != null && clave.equals(nodo.getClave())) {
                return nodo;
            }
        }
        return null;
    }

    /**
     * Out-of-range rows or columns give an empty string, so a missing column simply matches
     * nothing.
     */
    private String valor(TableModel modelo, int fila, int columna) {
        if (modelo == null || fila < 0 || fila >= modelo.getRowCount()
                || columna < 0 || columna >= modelo.getColumnCount()) {
            return "";
        }
        Object valor = modelo.getValueAt(fila, columna);
        return valor == null ? "" : String.valueOf(valor).trim();
    }

    private String limpiar(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
