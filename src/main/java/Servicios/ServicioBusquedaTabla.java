/*
 * Search, filter and replace operations for Swing tables, with two paths depending on the table
 * model. Complete models are filtered locally by installing a TableRowSorter whose RowFilter
 * compares normalized cell text, and the visible row count after filtering becomes the reported
 * match count. Paginated models are handled in two steps: prepararBusquedaPaginada validates the
 * input and asks the model for the match count, then aplicarBusquedaPaginadaPreparada hands that
 * count back to the model together with the filter. Ord. lookups resolve a positive integer to a
 * model row, and bulk replacement edits one column of the model directly. All text comparisons go
 * through normalizar, so they ignore case, surrounding spaces and accents.
 */
package Servicios;

import Modelo.ModeloTablaEventosBeldelorPaginado;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * Servicio para búsqueda y filtrado de tablas.
 */
public class ServicioBusquedaTabla {
    
    /**
     * Resultado de una búsqueda.
     */
    public static class ResultadoBusqueda {
        /**
         * Defaults to zero and an empty message, which is what early validation failures return
         * along with their message.
         */
        private int cantidadCoincidencias = 0;
        private String mensaje = "";
        
        public int getCantidadCoincidencias() {
            return cantidadCoincidencias;
        }
        
        public void setCantidadCoincidencias(int cantidadCoincidencias) {
            this.cantidadCoincidencias = cantidadCoincidencias;
        }
        
        public String getMensaje() {
            return mensaje;
        }
        
        public void setMensaje(String mensaje) {
            this.mensaje = mensaje != null ? mensaje : "";
        }
    }

    /** Datos listos para consultar al modelo paginado desde el buscador unificado. */
    public static final class PreparacionBusquedaPaginada {
        /**
         * True for an exact Ord. lookup, in which case only orden is meaningful; false for a text
         * search, which uses textoBuscar, columnaElegida and buscarEnTodas.
         */
        private final boolean porOrden;
        private final int orden;
        private final String textoBuscar;
        private final int columnaElegida;
        private final boolean buscarEnTodas;
        private final long cantidadCoincidencias;

        /**
         * A null search text becomes empty and a negative count is raised to zero, so consumers
         * never see either.
         */
        private PreparacionBusquedaPaginada(boolean porOrden, int orden, String textoBuscar, int columnaElegida,
                boolean defaultBuscarEnTodas, long cantidadCoincidencias) {
            this.porOrden = porOrden;
            this.orden = orden;
            this.textoBuscar = textoBuscar == null ? "" : textoBuscar;
            this.columnaElegida = columnaElegida;
            this.buscarEnTodas = defaultBuscarEnTodas;
            this.cantidadCoincidencias = Math.max(0L, cantidadCoincidencias);
        }

        /**
         * Ord. preparations carry an empty text, column -1 and the all-columns flag off.
         */
        private static PreparacionBusquedaPaginada porOrden(int orden, long cantidadCoincidencias) {
            return new PreparacionBusquedaPaginada(true, orden, "", -1, false, cantidadCoincidencias);
        }

        /**
         * Text preparations carry orden -1, which marks it as unused.
         */
        private static PreparacionBusquedaPaginada porTexto(String textoBuscar, int columnaElegida, boolean buscarEnTodas, long cantidadCoincidencias) {
            return new PreparacionBusquedaPaginada(false, -1, textoBuscar, columnaElegida, buscarEnTodas, cantidadCoincidencias);
        }

        public boolean isPorOrden() { return porOrden; }
        public int getOrden() { return orden; }
        public String getTextoBuscar() { return textoBuscar; }
        public int getColumnaElegida() { return columnaElegida; }
        public boolean isBuscarEnTodas() { return buscarEnTodas; }
        public long getCantidadCoincidencias() { return cantidadCoincidencias; }
    }
    
    /**
     * Resultado de un reemplazo masivo en el modelo completo.
     */
    public static class ResultadoReemplazo {
        private int cantidadReemplazos = 0;
        private String mensaje = "";
        
        public int getCantidadReemplazos() {
            return cantidadReemplazos;
        }
        
        public void setCantidadReemplazos(int cantidadReemplazos) {
            this.cantidadReemplazos = cantidadReemplazos;
        }
        
        public String getMensaje() {
            return mensaje;
        }
        
        public void setMensaje(String mensaje) {
            this.mensaje = mensaje != null ? mensaje : "";
        }
    }
    
    /**
     * Aplica un filtro de búsqueda a una tabla.
     * 
     * @param table La tabla a filtrar
     * @param textoBuscar Texto a buscar
     * @param columnaElegida Número de columna (0-indexed)
     * @param buscarEnTodas true para buscar en todas las columnas
     * @return Resultado con cantidad de coincidencias
     */
    public ResultadoBusqueda aplicarFiltroBusqueda(JTable table, String textoBuscar, 
                                                   int columnaElegida, boolean buscarEnTodas) {
        // Validation failures return the result immediately with only a message, leaving the count
        // at zero and the table untouched.
        ResultadoBusqueda resultado = new ResultadoBusqueda();
        
        if (table == null) {
            resultado.setMensaje("La tabla no está disponible.");
            return resultado;
        }
        
        if (textoBuscar == null || textoBuscar.trim().isEmpty()) {
            resultado.setMensaje("Debe ingresar un texto para buscar.");
            return resultado;
        }
        
        // The model must be a DefaultTableModel; any other model makes this cast throw
        // ClassCastException.
        DefaultTableModel modelo = (DefaultTableModel) table.getModel();
        
        // Validar columna solo si no es "Todas"
        if (!buscarEnTodas && (columnaElegida < 0 || columnaElegida >= modelo.getColumnCount())) {
            resultado.setMensaje("Columna inválida para búsqueda.");
            return resultado;
        }
        
        // Normalizar el texto de búsqueda
        String textoNormalizado = normalizar(textoBuscar);
        
        // Crear sorter con filtro
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(modelo);
        
        RowFilter<DefaultTableModel, Integer> filtro = new RowFilter<DefaultTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                // The all-columns mode starts at column 1 and therefore never matches on the first
                // column, whereas the single-column mode can select column 0.
                if (buscarEnTodas) {
                    // Buscar en todas las columnas (excepto la columna 0)
                    for (int col = 1; col < entry.getValueCount(); col++) {
                        Object valor = entry.getValue(col);
                        if (valor != null && normalizar(valor.toString()).contains(textoNormalizado)) {
                            return true;
                        }
                    }
                    return false;
                } else {
                    // Buscar solo en la columna elegida
                    Object valor = entry.getValue(columnaElegida);
                    return valor != null && normalizar(valor.toString()).contains(textoNormalizado);
                }
            }
        };
        
        // Aplicar el filtro
        table.setRowSorter(sorter);
        // Setting the filter on the installed sorter re-filters immediately, so the view row count
        // read next already reflects the filter.
        sorter.setRowFilter(filtro);
        
        // Contar resultados
        int cantidadCoincidencias = table.getRowCount();
        
        // With no matches the sorter is removed so the table shows every row again instead of an
        // empty view.
        if (cantidadCoincidencias == 0) {
            sorter.setRowFilter(null);
            table.setRowSorter(null);
            resultado.setCantidadCoincidencias(0);
            resultado.setMensaje("No se encontraron coincidencias.");
        } else {
            resultado.setCantidadCoincidencias(cantidadCoincidencias);
            resultado.setMensaje(cantidadCoincidencias + " resultado(s) encontrado(s).");
        }
        
        return resultado;
    }

    /**
     * Prepara la consulta paginada por Ord. o por texto.
     *
     * La cantidad se consulta al modelo paginado antes de aplicar el filtro.
     */
    public PreparacionBusquedaPaginada prepararBusquedaPaginada(JTable table, String textoBuscar,
                                                                int columnaElegida, boolean buscarEnTodas,
                                                                boolean buscarPorOrden) {
        // Unlike the local methods, the paginated path reports invalid input by throwing
        // IllegalArgumentException with a user-facing message.
        if (table == null || !(table.getModel() instanceof ModeloTablaEventosBeldelorPaginado)) {
            throw new IllegalArgumentException("La tabla no utiliza el modelo paginado de BELDELOR.");
        }
        ModeloTablaEventosBeldelorPaginado modelo = (ModeloTablaEventosBeldelorPaginado) table.getModel();
        // Ord. mode ignores the column and the all-columns flag and counts exact Ord. matches;
        // non-numeric or out-of-range input throws before the model is queried.
        if (buscarPorOrden) {
            int orden = validarOrdenBusqueda(textoBuscar);
            long cantidad = modelo.contarCoincidenciasOrdenExacto(orden);
            return PreparacionBusquedaPaginada.porOrden(orden, cantidad);
        }
        if (textoBuscar == null || textoBuscar.trim().isEmpty()) {
            throw new IllegalArgumentException("Debe ingresar un texto para buscar.");
        }
        // Only a negative column is rejected here; a column beyond the model's range is passed on
        // to the model.
        if (!buscarEnTodas && columnaElegida < 0) {
            throw new IllegalArgumentException("La columna seleccionada no es válida.");
        }
        // The count is taken before any filter is applied, and aplicarBusquedaPaginadaPreparada
        // later passes it back to the model.
        long cantidad = modelo.contarCoincidenciasBusqueda(textoBuscar, columnaElegida, buscarEnTodas);
        return PreparacionBusquedaPaginada.porTexto(textoBuscar, columnaElegida, buscarEnTodas, cantidad);
    }

    /**
     * Aplica al modelo paginado una búsqueda por texto o por Ord. y conserva la paginación de BELDELOR.
     */
    public ResultadoBusqueda aplicarBusquedaPaginadaPreparada(JTable table, PreparacionBusquedaPaginada preparacion) {
        // Expects a preparation from prepararBusquedaPaginada for a table with the same paginated
        // model, and reuses its count rather than counting again.
        ResultadoBusqueda resultado = new ResultadoBusqueda();
        // The table and model are checked again because this call gets the table separately from
        // the preparation.
        if (table == null || !(table.getModel() instanceof ModeloTablaEventosBeldelorPaginado)) {
            resultado.setMensaje("La tabla paginada ya no está disponible.");
            return resultado;
        }
        if (preparacion == null) {
            resultado.setMensaje("La búsqueda preparada no está disponible.");
            return resultado;
        }
        ModeloTablaEventosBeldelorPaginado modelo = (ModeloTablaEventosBeldelorPaginado) table.getModel();
        // Negative counts cannot come from a preparation, but the clamp keeps the value passed to
        // the model non-negative anyway.
        long cantidadLong = Math.max(0L, preparacion.getCantidadCoincidencias());
        // ResultadoBusqueda holds an int, so counts above Integer.MAX_VALUE are capped; e.g.
        // 3000000000 is stored as 2147483647 while the message still shows 3000000000.
        int cantidad = (int) Math.min(Integer.MAX_VALUE, cantidadLong);
        // Any local sorter is removed so that no view-side filter or sort is layered on top of the
        // model's own paginated filter.
        table.setRowSorter(null);
        if (preparacion.isPorOrden()) {
            modelo.aplicarFiltroOrdenExactoPaginado(preparacion.getOrden(), cantidadLong);
        } else {
            modelo.aplicarFiltroBusquedaPaginada(preparacion.getTextoBuscar(),
                    preparacion.getColumnaElegida(), preparacion.isBuscarEnTodas(), cantidadLong);
        }
        resultado.setCantidadCoincidencias(cantidad);
        // A single match gets its own singular message; all other counts, including zero, use the
        // plural form.
        if (cantidadLong == 1L) {
            resultado.setMensaje("1 resultado encontrado.");
        } else {
            resultado.setMensaje(cantidadLong + " resultado(s) encontrado(s).");
        }
        return resultado;
    }


    /**
     * Valida el criterio Ord. de búsqueda. Admite solo enteros positivos dentro del rango de int.
     */
    public int validarOrdenBusqueda(String textoOrden) {
        // Null or whitespace-only input is reported as empty rather than as a format error.
        String valor = textoOrden == null ? "" : textoOrden.trim();
        if (valor.isEmpty()) {
            throw new IllegalArgumentException("Debe ingresar un valor para Ord.");
        }
        // The digit pattern accepts only ASCII digits, so signs, decimals and inner spaces such as
        // "+5", "-3", "1.0" or "1 2" are rejected as non-numeric.
        if (!valor.matches("\\d+")) {
            throw new IllegalArgumentException("Ord. sólo admite números enteros positivos.");
        }
        long ordenLong;
        // Digit strings too long for a long make parsing fail, and that is reported as out of
        // range.
        try {
            ordenLong = Long.parseLong(valor);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("El valor de Ord. está fuera del rango admitido.", ex);
        }
        // Zero is rejected even when written with leading zeros ("000"), while "0042" is accepted
        // as 42.
        if (ordenLong <= 0 || ordenLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Ord. debe estar entre 1 y " + Integer.MAX_VALUE + ".");
        }
        return (int) ordenLong;
    }

    /**
     * Resuelve el Ord. ingresado a la fila del modelo completo.
     *
     * @return índice del modelo completo, o -1 si no existe el Ord.
     */
    public int resolverFilaModeloPorOrden(JTable table, String textoOrden) {
        // Invalid Ord. text throws from validarOrdenBusqueda before any row is examined.
        if (table == null || table.getModel() == null) {
            throw new IllegalArgumentException("La tabla no está disponible para buscar Ord.");
        }
        int orden = validarOrdenBusqueda(textoOrden);

        // Paginated models resolve the Ord. themselves, and a null answer means no such row.
        if (table.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            ModeloTablaEventosBeldelorPaginado modelo = (ModeloTablaEventosBeldelorPaginado) table.getModel();
            Integer fila = modelo.buscarFilaModeloPorOrden(orden);
            return fila == null ? -1 : fila.intValue();
        }

        // Other models are scanned linearly on column 0, and the first row whose value converts to
        // the same Ord. wins.
        for (int fila = 0; fila < table.getModel().getRowCount(); fila++) {
            Object valor = table.getModel().getValueAt(fila, 0);
            Integer ordenFila = convertirOrden(valor);
            if (ordenFila != null && ordenFila.intValue() == orden) {
                return fila;
            }
        }
        return -1;
    }

    /**
     * Filtra por la fila resuelta de forma exacta y sin coincidencias parciales.
     */
    public ResultadoBusqueda aplicarFiltroFilaModeloExacta(JTable table, int filaModelo, String descripcion) {
        // The index received is a model row, normally from resolverFilaModeloPorOrden, not a view
        // row.
        ResultadoBusqueda resultado = new ResultadoBusqueda();
        if (table == null || table.getModel() == null) {
            resultado.setMensaje("La tabla no está disponible.");
            return resultado;
        }
        if (!(table.getModel() instanceof DefaultTableModel)) {
            resultado.setMensaje("El modelo de tabla no admite el filtro de búsqueda.");
            return resultado;
        }
        DefaultTableModel modelo = (DefaultTableModel) table.getModel();
        if (filaModelo < 0 || filaModelo >= modelo.getRowCount()) {
            resultado.setMensaje("La fila resuelta ya no existe en la tabla.");
            return resultado;
        }

        // Any model other than a DefaultTableModel was rejected above, so only complete local
        // models reach this point.
        TableRowSorter<DefaultTableModel> sorter = new TableRowSorter<DefaultTableModel>(modelo);
        RowFilter<DefaultTableModel, Integer> filtro = new RowFilter<DefaultTableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends DefaultTableModel, ? extends Integer> entry) {
                // The entry identifier is the model row index, so exactly one row can pass no
                // matter how rows are sorted or what their cells contain.
                Integer identificador = entry.getIdentifier();
                return identificador != null && identificador.intValue() == filaModelo;
            }
        };

        table.setRowSorter(sorter);
        sorter.setRowFilter(filtro);
        // The view count should be 1; any other count is reported as a failure to keep the row
        // visible, but the sorter stays installed.
        int cantidad = table.getRowCount();
        resultado.setCantidadCoincidencias(cantidad);
        // A blank description falls back to the generic singular message; otherwise it is trimmed
        // and appended.
        if (cantidad == 1) {
            String detalle = descripcion == null || descripcion.trim().isEmpty()
                    ? "1 resultado encontrado."
                    : "1 resultado encontrado para " + descripcion.trim() + ".";
            resultado.setMensaje(detalle);
        } else {
            resultado.setMensaje("No se pudo mantener visible la fila encontrada.");
        }
        return resultado;
    }

    /**
     * Returns null for anything that is not a positive int Ord., so such rows never match a
     * lookup.
     */
    private Integer convertirOrden(Object valor) {
        if (valor == null) return null;
        if (valor instanceof Number) {
            // Numeric cells are truncated toward zero before the range check, so 3.9 is taken as
            // Ord. 3 and 0.5 is rejected as 0.
            long n = ((Number) valor).longValue();
            return n > 0 && n <= Integer.MAX_VALUE ? Integer.valueOf((int) n) : null;
        }
        // Text cells follow the same rules as validarOrdenBusqueda, but a failure yields null
        // instead of an exception.
        String texto = valor.toString().trim();
        if (!texto.matches("\\d+")) return null;
        try {
            long n = Long.parseLong(texto);
            return n > 0 && n <= Integer.MAX_VALUE ? Integer.valueOf((int) n) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Filtrado local para modelos completos.
     * Las tablas paginadas deben utilizar su buscador paginado.
     */
    public ResultadoBusqueda aplicarFiltroMultipleLocal(JTable table, String consulta, boolean exigirTodos) {
        // Works with any TableModel except the paginated one, because the filter only needs the
        // generic row entry.
        ResultadoBusqueda resultado = new ResultadoBusqueda();
        if (table == null || table.getModel() == null) {
            resultado.setMensaje("La tabla no está disponible.");
            return resultado;
        }
        // Paginated models are refused with a message and their filter state is not changed.
        if (table.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            resultado.setMensaje("La tabla utiliza paginación de Base de Datos; use su buscador paginado.");
            return resultado;
        }

        final List<String> terminos = new ArrayList<String>();
        java.util.LinkedHashSet<String> unicos = new java.util.LinkedHashSet<>();
        String bruto = consulta == null ? "" : consulta.trim();
        // Terms are split on line breaks, commas, semicolons and pipes, normalized and
        // deduplicated in order; "Norte, norte; Sur" gives ["norte", "sur"].
        for (String parte : bruto.split("[\\r\\n,;|]+")) {
            String n = normalizar(parte);
            if (!n.isEmpty()) unicos.add(n);
        }
        terminos.addAll(unicos);

        // A query with no usable terms clears any filter and reports the full row count instead of
        // an error.
        if (terminos.isEmpty()) {
            quitarFiltroBusqueda(table);
            resultado.setCantidadCoincidencias(table.getRowCount());
            resultado.setMensaje("Filtro limpiado.");
            return resultado;
        }

        TableModel modelo = table.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<TableModel>(modelo);
        // Unlike aplicarFiltroBusqueda, every column including column 0 is searched, and a row is
        // never treated as "no matches" by removing the sorter.
        RowFilter<TableModel, Integer> filtro = new RowFilter<TableModel, Integer>() {
            @Override
            public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
                // In all-terms mode each term must appear in some column, not necessarily the same
                // one; a row with "norte" in one cell and "sur" in another passes for ["norte",
                // "sur"].
                if (exigirTodos) {
                    for (String termino : terminos) {
                        boolean encontrado = false;
                        for (int col = 0; col < entry.getValueCount(); col++) {
                            Object valor = entry.getValue(col);
                            if (valor != null && normalizar(String.valueOf(valor)).contains(termino)) {
                                encontrado = true;
                                break;
                            }
                        }
                        if (!encontrado) return false;
                    }
                    return true;
                }

                // In any-term mode the row passes at the first cell containing any term.
                for (int col = 0; col < entry.getValueCount(); col++) {
                    Object valor = entry.getValue(col);
                    if (valor == null) continue;
                    String texto = normalizar(String.valueOf(valor));
                    for (String termino : terminos) {
                        if (texto.contains(termino)) return true;
                    }
                }
                return false;
            }
        };

        table.setRowSorter(sorter);
        sorter.setRowFilter(filtro);
        int cantidad = table.getRowCount();
        resultado.setCantidadCoincidencias(cantidad);
        resultado.setMensaje(cantidad + " resultado(s) visible(s).");
        return resultado;
    }

    /**
     * Quita el filtro aplicado a una tabla.
     */
    public void quitarFiltroBusqueda(JTable table) {
        // A null table is ignored without error.
        if (table == null) return;
        // For paginated models the model's own filter is cleared only if one exists, and the local
        // sorter is dropped in both branches.
        if (table.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            ModeloTablaEventosBeldelorPaginado modelo = (ModeloTablaEventosBeldelorPaginado) table.getModel();
            if (modelo.tieneFiltroBusquedaPaginada()) {
                modelo.quitarFiltroBusquedaPaginada();
            }
            table.setRowSorter(null);
        } else {
            table.setRowSorter(null);
        }
    }
    
    /**
     * Verifica si hay un filtro de búsqueda activo en la tabla.
     */
    public boolean tieneFiltroActivo(JTable table) {
        if (table == null) return false;
        if (table.getModel() instanceof ModeloTablaEventosBeldelorPaginado) {
            return ((ModeloTablaEventosBeldelorPaginado) table.getModel()).tieneFiltroBusquedaPaginada();
        }
        // For complete models any installed sorter counts as an active filter, because the local
        // search methods install one only when filtering.
        return table.getRowSorter() != null;
    }
    
    /**
     * Reemplaza texto en el modelo completo de una tabla.
     * 
     * @param table Tabla a modificar
     * @param textoBuscar Texto original a buscar
     * @param textoReemplazar Texto de reemplazo
     * @param columnaElegida Columna donde buscar
     * @return Resultado con cantidad de reemplazos
     */
    public ResultadoReemplazo reemplazarEnModeloCompleto(JTable table, String textoBuscar, 
                                                         String textoReemplazar, int columnaElegida) {
        // Only the first match in each cell is replaced, and the count is of changed cells, not of
        // individual replacements.
        ResultadoReemplazo resultado = new ResultadoReemplazo();
        
        if (table == null) {
            resultado.setMensaje("La tabla no está disponible.");
            return resultado;
        }
        
        if (textoBuscar == null || textoBuscar.trim().isEmpty()) {
            resultado.setMensaje("El campo de búsqueda no puede estar vacío.");
            return resultado;
        }
        
        if (textoReemplazar == null) {
            textoReemplazar = "";
        }
        
        // The model must be a DefaultTableModel; any other model makes this cast throw
        // ClassCastException.
        DefaultTableModel modelo = (DefaultTableModel) table.getModel();
        
        // Validar columna
        if (columnaElegida < 0 || columnaElegida >= modelo.getColumnCount()) {
            resultado.setMensaje("La columna seleccionada es inválida.");
            return resultado;
        }
        
        // The search text is normalized once outside the loop; each cell is normalized as it is
        // visited.
        int reemplazos = 0;
        String normalizadoBuscar = normalizar(textoBuscar);
        
        // Recorrer todos los registros del modelo
        for (int filaModelo = 0; filaModelo < modelo.getRowCount(); filaModelo++) {
            // Every model row is visited, including rows hidden by a sorter, because the loop
            // reads the model directly.
            Object valor = modelo.getValueAt(filaModelo, columnaElegida);
            
            if (valor != null) {
                String original = valor.toString();
                String normalizadoOriginal = normalizar(original);
                
                // Si contiene el texto a buscar (insensible a mayúsculas y acentos)
                if (normalizadoOriginal.contains(normalizadoBuscar)) {
                    // Realizar reemplazo preservando el resto del contenido
                    String reemplazado = reemplazoInteligente(original, textoBuscar, textoReemplazar);
                    // The cell is written back as a String whatever its original type, and each
                    // write fires the model's usual cell-update event.
                    modelo.setValueAt(reemplazado, filaModelo, columnaElegida);
                    reemplazos++;
                }
            }
        }
        
        // The message distinguishes at least one replacement from none; the count is also set when
        // it is zero.
        resultado.setCantidadReemplazos(reemplazos);
        if (reemplazos > 0) {
            resultado.setMensaje(reemplazos + " reemplazo(s) realizados exitosamente.");
        } else {
            resultado.setMensaje("No se encontraron coincidencias para reemplazar.");
        }
        
        return resultado;
    }
    
    /**
     * Normaliza texto: minúsculas, trim y sin acentos.
     */
    public String normalizar(String texto) {
        // Null becomes empty, so callers can apply contains or indexOf without null checks.
        if (texto == null) return "";
        // Lowercasing uses the default locale, and trimming removes the same leading characters
        // that reemplazoInteligente skips when mapping positions.
        String normalizado = texto.toLowerCase().trim();
        normalizado = Normalizer.normalize(normalizado, Normalizer.Form.NFD);
        // NFD splits accented letters into a base letter followed by combining marks, and this
        // step removes those marks; "Café" becomes "cafe".
        normalizado = normalizado.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        return normalizado;
    }
    
    /**
     * Aplica un reemplazo preservando el texto que rodea la coincidencia.
     * Busca el texto de forma insensible a mayúsculas y acentos
     * y lo reemplaza preservando el resto del contenido.
     */
    public String reemplazoInteligente(String textoOriginal, String buscar, String reemplazar) {
        // A null original yields empty, an empty search returns the original unchanged, and a null
        // replacement deletes the matched text.
        if (textoOriginal == null) return "";
        if (buscar == null || buscar.isEmpty()) return textoOriginal;
        if (reemplazar == null) reemplazar = "";
        
        // Encontrar la posición de la coincidencia (insensible a mayúsculas)
        String originalNormalizado = normalizar(textoOriginal);
        String buscarNormalizado = normalizar(buscar);
        
        // Only the first occurrence in the normalized text is located, so at most one span is
        // replaced per call.
        int posicion = originalNormalizado.indexOf(buscarNormalizado);
        
        if (posicion == -1) {
            // No se encontró, retornar original
            return textoOriginal;
        }
        
        // El texto normalizado no incluye los espacios iniciales del original
        int inicio = 0;
        // The normalized text was trimmed, so its positions are shifted by the number of leading
        // characters at or below a space; e.g. "  Café Norte" searched for "cafe" gives position 0
        // plus 2, so characters 2 to 6 are replaced and " Norte" is kept.
        while (inicio < textoOriginal.length() && textoOriginal.charAt(inicio) <= ' ') {
            inicio++;
        }
        // The offset position is capped at the string length so the substring calls below stay in
        // range.
        posicion = Math.min(posicion + inicio, textoOriginal.length());
        
        // Encontrar el final de la coincidencia en el texto original
        int fin = posicion + buscarNormalizado.length();
        
        // Asegurarse de que no nos salimos del rango
        if (fin > textoOriginal.length()) {
            // The end is capped as well, so a span that would run past the end only replaces up to
            // the last character.
            fin = textoOriginal.length();
        }
        
        // Reemplazar preservando el resto
        return textoOriginal.substring(0, posicion) + reemplazar + textoOriginal.substring(fin);
    }
}
