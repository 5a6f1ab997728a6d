/*
 * Filters the rows of a Swing table with a request made of numbered conditions that are combined
 * by a postfix boolean expression. A paginated model uses two steps: prepararPaginada validates
 * the request and asks the model for a match count, then aplicarPaginadaPreparada passes that
 * request and count back to the model's own filter. aplicarLocal instead installs a TableRowSorter
 * whose RowFilter evaluates each row, and contarLocal counts matching model rows without touching
 * the view. Each condition compares trimmed cell text either as a number or as lowercase text with
 * accents removed.
 */
package Servicios;

import Modelo.Busqueda.CondicionBusquedaAvanzada;
import Modelo.Busqueda.ExpresionLogicaBusqueda;
import Modelo.Busqueda.OperadorBusquedaAvanzada;
import Modelo.Busqueda.SolicitudBusquedaAvanzada;
import Modelo.ModeloTablaEventosBeldelorPaginado;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Ejecuta condiciones avanzadas sobre la tabla visible.
 */
public final class ServicioBusquedaAvanzada {

    /**
     * Throws IllegalArgumentException for a table without the paginated model, for a null request
     * or for a failed validation; the table itself is left unchanged, and the count travels inside
     * the returned preparation.
     */
    public PreparacionBusquedaAvanzada prepararPaginada(JTable tabla,
                                                        SolicitudBusquedaAvanzada solicitud) {
        if (!(tabla != null && tabla.getModel() instanceof ModeloTablaEventosBeldelorPaginado)) {
            throw new IllegalArgumentException("La tabla no utiliza el modelo paginado de BELDELOR.");
        }

        if (solicitud == null) {
            throw new IllegalArgumentException("Debe definir una búsqueda avanzada válida.");
        }

        validarSolicitud(solicitud);

        ModeloTablaEventosBeldelorPaginado modelo =
                (ModeloTablaEventosBeldelorPaginado) tabla.getModel();

        long coincidencias = modelo.contarCoincidenciasBusquedaAvanzada(solicitud);

        return new PreparacionBusquedaAvanzada(solicitud, coincidencias);
    }

    /**
     * Reports problems through the result message instead of throwing, because the table or the
     * preparation may no longer be usable by the time this runs.
     */
    public ServicioBusquedaTabla.ResultadoBusqueda aplicarPaginadaPreparada(
            JTable tabla,
            PreparacionBusquedaAvanzada preparacion) {

        ServicioBusquedaTabla.ResultadoBusqueda resultado =
                new ServicioBusquedaTabla.ResultadoBusqueda();

        if (!(tabla != null && tabla.getModel() instanceof ModeloTablaEventosBeldelorPaginado)) {
            resultado.setMensaje("La tabla paginada ya no está disponible.");
            return resultado;
        }

        if (preparacion == null) {
            resultado.setMensaje("La búsqueda avanzada preparada ya no está disponible.");
            return resultado;
        }

        // The long count is clamped into int range for the result field only, so 3000000000 is
        // stored as Integer.MAX_VALUE while the message and the model still receive 3000000000.
        long cantidadLong = Math.max(0L, preparacion.getCantidadCoincidencias());
        int cantidad = (int) Math.min(Integer.MAX_VALUE, cantidadLong);
        ModeloTablaEventosBeldelorPaginado modelo =
                (ModeloTablaEventosBeldelorPaginado) tabla.getModel();
        // Drops any row sorter, such as one installed by aplicarLocal, so only the model's own
        // filter decides which rows are shown.
        tabla.setRowSorter(null);
        modelo.aplicarFiltroBusquedaAvanzadaPaginada(preparacion.getSolicitud(), cantidadLong);
        resultado.setCantidadCoincidencias(cantidad);
        resultado.setMensaje(cantidadLong == 1L
                ? "1 resultado encontrado por búsqueda avanzada."
                : cantidadLong + " resultado(s) encontrado(s) por búsqueda avanzada.");

        return resultado;
    }

    /**
     * A null table, model or request yields only a message, but an invalid condition still throws
     * from validarSolicitud.
     */
    public ServicioBusquedaTabla.ResultadoBusqueda aplicarLocal(
            JTable tabla,
            SolicitudBusquedaAvanzada solicitud) {

        ServicioBusquedaTabla.ResultadoBusqueda resultado =
                new ServicioBusquedaTabla.ResultadoBusqueda();

        if (tabla == null || tabla.getModel() == null) {
            resultado.setMensaje("La tabla no está disponible.");
            return resultado;
        }

        if (solicitud == null) {
            resultado.setMensaje("La solicitud de búsqueda avanzada no es válida.");
            return resultado;
        }

        validarSolicitud(solicitud);

        TableModel modelo = tabla.getModel();
        // A new sorter replaces any earlier one, so any sort order the table had before is
        // discarded along with the old filter.
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(modelo);

        sorter.setRowFilter(new RowFilter<TableModel, Integer>() {
            @Override
            public boolean include(
                    RowFilter.Entry<? extends TableModel, ? extends Integer> entry) {
                // The sorter calls this once per model row and reads cell values through the
                // entry, not through the view.
                return evaluarSolicitud(entry, solicitud);
            }
        });

        tabla.setRowSorter(sorter);

        // After setRowSorter, JTable.getRowCount returns view rows, which is the number of rows
        // that passed the filter.
        int cantidad = tabla.getRowCount();
        resultado.setCantidadCoincidencias(cantidad);
        resultado.setMensaje(cantidad == 1
                ? "1 resultado encontrado por búsqueda avanzada."
                : cantidad + " resultado(s) encontrado(s) por búsqueda avanzada.");

        return resultado;
    }

    /**
     * Walks every model row, whatever sorter or filter the view has; a null request throws through
     * validarSolicitud.
     */
    public int contarLocal(JTable tabla, SolicitudBusquedaAvanzada solicitud) {
        if (tabla == null || tabla.getModel() == null) {
            throw new IllegalArgumentException("La tabla no está disponible.");
        }

        validarSolicitud(solicitud);

        TableModel modelo = tabla.getModel();
        int coincidencias = 0;

        for (int fila = 0; fila < modelo.getRowCount(); fila++) {
            if (evaluarFilaModelo(modelo, fila, solicitud)) {
                coincidencias++;
            }
        }

        return coincidencias;
    }

    /**
     * Checks each condition on its own. For example, MAYOR_QUE on column 3 throws, IGUAL on column
     * 6 with "abc" throws, and IGUAL on column 6 with "1,5" passes because numero accepts a comma
     * as the decimal mark.
     */
    public void validarSolicitud(SolicitudBusquedaAvanzada solicitud) {
        if (solicitud == null) {
            throw new IllegalArgumentException("La solicitud de búsqueda avanzada es nula.");
        }

        for (CondicionBusquedaAvanzada condicion : solicitud.getCondiciones()) {
            OperadorBusquedaAvanzada op = condicion.getOperador();
            boolean comparadorOrden = op == OperadorBusquedaAvanzada.MAYOR_QUE
                    || op == OperadorBusquedaAvanzada.MAYOR_O_IGUAL
                    || op == OperadorBusquedaAvanzada.MENOR_QUE
                    || op == OperadorBusquedaAvanzada.MENOR_O_IGUAL;

            if (comparadorOrden && !esColumnaNumerica(condicion.getColumna())) {
                throw new IllegalArgumentException("La condición " + condicion.getNumero()
                        + " usa '" + op.getTextoVisible() + "' sobre una columna no numérica.");
            }

            // On numeric columns IGUAL and DISTINTO are compared as numbers too, so they also need
            // a parseable value.
            if (esColumnaNumerica(condicion.getColumna()) && esComparacionNumerica(op)
                    && numero(condicion.getValor()) == null) {
                throw new IllegalArgumentException("La condición " + condicion.getNumero()
                        + " requiere un valor numérico válido.");
            }
        }
    }

    // Evalúa la expresión postfija con una pila de resultados parciales.
    private boolean evaluarFilaModelo(TableModel modelo, int fila,
                                      SolicitudBusquedaAvanzada solicitud) {
        // Example for tokens C1 C2 OR NOT, with C1 true and C2 false: push true, push false, OR
        // pops false then true and pushes true, NOT pushes false. One value is left, so the row
        // does not match.
        Deque<Boolean> pila = new ArrayDeque<Boolean>();
        for (ExpresionLogicaBusqueda.Token token : solicitud.getExpresionPostfija()) {
            switch (token.getTipo()) {
                case CONDICION:
                    CondicionBusquedaAvanzada condicion =
                            solicitud.getCondicion(token.getNumeroCondicion());
                    // A column index beyond the model yields null, which evaluarCondicion treats
                    // as an empty cell.
                    Object valor = condicion.getColumna() < modelo.getColumnCount()
                            ? modelo.getValueAt(fila, condicion.getColumna()) : null;
                    pila.push(evaluarCondicion(valor, condicion));
                    break;

                case NOT:
                    // A malformed expression rejects the row instead of throwing, so a bad
                    // expression matches nothing.
                    if (pila.isEmpty()) {
                        return false;
                    }
                    pila.push(!pila.pop().booleanValue());
                    break;

                case AND:
                case OR:
                    if (pila.size() < 2) {
                        return false;
                    }
                    // The right operand is popped first because it was pushed last.
                    boolean derecha = pila.pop();
                    boolean izquierda = pila.pop();
                    pila.push(token.getTipo() == ExpresionLogicaBusqueda.TipoToken.AND
                            ? izquierda && derecha
                            : izquierda || derecha);
                    break;

                default:
                    return false;
            }
        }

        // The expression needs exactly one value left. An empty expression or extra operands make
        // the row fail.
        return pila.size() == 1 && pila.pop().booleanValue();
    }

    /**
     * Runs the same stack algorithm as evaluarFilaModelo but reads values from the RowFilter
     * entry; the two must stay in step or aplicarLocal and contarLocal will disagree.
     */
    private boolean evaluarSolicitud(
            RowFilter.Entry<? extends TableModel, ? extends Integer> entry,
            SolicitudBusquedaAvanzada solicitud) {

        Deque<Boolean> pila = new ArrayDeque<Boolean>();
        for (ExpresionLogicaBusqueda.Token token : solicitud.getExpresionPostfija()) {
            switch (token.getTipo()) {
                case CONDICION:
                    CondicionBusquedaAvanzada condicion =
                            solicitud.getCondicion(token.getNumeroCondicion());
                    Object valor = condicion.getColumna() < entry.getValueCount()
                            ? entry.getValue(condicion.getColumna()) : null;
                    pila.push(evaluarCondicion(valor, condicion));
                    break;

                case NOT:
                    if (pila.isEmpty()) {
                        return false;
                    }
                    pila.push(!pila.pop().booleanValue());
                    break;

                case AND:
                case OR:
                    if (pila.size() < 2) {
                        return false;
                    }
                    boolean derecha = pila.pop();
                    boolean izquierda = pila.pop();
                    pila.push(token.getTipo() == ExpresionLogicaBusqueda.TipoToken.AND
                            ? izquierda && derecha
                            : izquierda || derecha);
                    break;

                default:
                    return false;
            }
        }

        return pila.size() == 1 && pila.pop().booleanValue();
    }

    private boolean evaluarCondicion(Object valorCelda, CondicionBusquedaAvanzada condicion) {
        OperadorBusquedaAvanzada operador = condicion.getOperador();
        // Null becomes "" and whitespace is trimmed, so a blank cell counts as empty for VACIO and
        // NO_VACIO.
        String celda = valorCelda == null ? "" : String.valueOf(valorCelda).trim();
        String buscado = condicion.getValor();

        // VACIO and NO_VACIO are decided before anything else and ignore the searched value.
        if (operador == OperadorBusquedaAvanzada.VACIO) {
            return celda.isEmpty();
        }

        if (operador == OperadorBusquedaAvanzada.NO_VACIO) {
            return !celda.isEmpty();
        }

        // Example: cell "12" against "12,0" gives 12.0 versus 12.0, so IGUAL is true. If either
        // side fails to parse, every operator here returns false, DISTINTO included.
        if (esColumnaNumerica(condicion.getColumna()) && esComparacionNumerica(operador)) {
            Double a = numero(celda);
            Double b = numero(buscado);
            if (a == null || b == null) {
                return false;
            }
            int cmp = Double.compare(a.doubleValue(), b.doubleValue());
            switch (operador) {
                case IGUAL: return cmp == 0;
                case DISTINTO: return cmp != 0;
                case MAYOR_QUE: return cmp > 0;
                case MAYOR_O_IGUAL: return cmp >= 0;
                case MENOR_QUE: return cmp < 0;
                case MENOR_O_IGUAL: return cmp <= 0;
                default: return false;
            }
        }

        // Ordering on a non-numeric column never matches; validarSolicitud already rejects such
        // requests before any rows are evaluated.
        if (operador == OperadorBusquedaAvanzada.MAYOR_QUE
                || operador == OperadorBusquedaAvanzada.MAYOR_O_IGUAL
                || operador == OperadorBusquedaAvanzada.MENOR_QUE
                || operador == OperadorBusquedaAvanzada.MENOR_O_IGUAL) {
            return false;
        }

        // Both sides are lowercased and stripped of accents, so "José" equals "jose". An empty
        // searched value makes CONTIENE, EMPIEZA_CON and TERMINA_CON true for every cell.
        String a = normalizar(celda);
        String b = normalizar(buscado);
        switch (operador) {
            case IGUAL: return a.equals(b);
            case DISTINTO: return !a.equals(b);
            case CONTIENE: return a.contains(b);
            case NO_CONTIENE: return !a.contains(b);
            case EMPIEZA_CON: return a.startsWith(b);
            case TERMINA_CON: return a.endsWith(b);
            default: return false;
        }
    }

    /**
     * These fixed model column indexes are the only ones treated as numeric; if the table's column
     * layout changes, this list must change with it.
     */
    private boolean esColumnaNumerica(int columna) {
        return columna == 0 || columna == 6 || columna == 7
                || columna == 8 || columna == 9 || columna == 10;
    }

    private boolean esComparacionNumerica(OperadorBusquedaAvanzada operador) {
        return operador == OperadorBusquedaAvanzada.IGUAL
                || operador == OperadorBusquedaAvanzada.DISTINTO
                || operador == OperadorBusquedaAvanzada.MAYOR_QUE
                || operador == OperadorBusquedaAvanzada.MAYOR_O_IGUAL
                || operador == OperadorBusquedaAvanzada.MENOR_QUE
                || operador == OperadorBusquedaAvanzada.MENOR_O_IGUAL;
    }

    private Double numero(String texto) {
        try {
            // Blank or non-numeric text throws NumberFormatException, which becomes null; a comma
            // is accepted as the decimal mark.
            return Double.parseDouble((texto == null ? "" : texto.trim()).replace(',', '.'));
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private String normalizar(String texto) {
        String x = texto == null ? "" : texto.trim().toLowerCase(Locale.ROOT);
        // NFD splits accented letters into a base letter plus combining marks, and the regex
        // removes the marks, so "Ñandú" becomes "nandu".
        return Normalizer.normalize(x, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }


    /**
     * Carries the request and its count from prepararPaginada to aplicarPaginadaPreparada. The
     * constructor is private, so only this service creates it, and negative counts are stored as
     * 0.
     */
    public static final class PreparacionBusquedaAvanzada {

        private final SolicitudBusquedaAvanzada solicitud;
        private final long cantidadCoincidencias;

        private PreparacionBusquedaAvanzada(SolicitudBusquedaAvanzada solicitud,
                                            long cantidadCoincidencias) {
            this.solicitud = solicitud;
            this.cantidadCoincidencias = Math.max(0L, cantidadCoincidencias);
        }

        public SolicitudBusquedaAvanzada getSolicitud() {
            return solicitud;
        }

        public long getCantidadCoincidencias() {
            return cantidadCoincidencias;
        }
    }
}
