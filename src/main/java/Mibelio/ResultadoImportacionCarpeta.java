/*
 * Collects the outcome of importing a folder: file counters, imported events, errors and per-file
 * details. It also keeps a subscriber value declared for each event in a list parallel to the
 * events. The fusionar overloads fold a child result into this one. They add up its counters,
 * re-add its events with either the child's subscriber or a forced one, prefix its error texts and
 * detail paths, and set exitoso from the event count.
 */
package Mibelio;

import Modelo.EventoCelda;

import java.util.ArrayList;
import java.util.List;

public class ResultadoImportacionCarpeta {

    private boolean exitoso = false;
    private String mensaje = "";

    private int archivosProcesados = 0;
    private int archivosImportados = 0;
    private int archivosOmitidos = 0;
    private int archivosRechazados = 0;

    /**
     * The two lists are aligned by index: entry i of abonadosDeclaradosPorEvento belongs to event
     * i, and "" means no subscriber was declared.
     */
    private List<EventoCelda> eventos = new ArrayList<>();
    private List<String> errores = new ArrayList<>();
    private List<DetalleProcesamientoArchivo> detallesArchivos = new ArrayList<>();
    private List<String> abonadosDeclaradosPorEvento = new ArrayList<>();

    public boolean isExitoso() { return exitoso; }
    public void setExitoso(boolean exitoso) { this.exitoso = exitoso; }

    public String getMensaje() { return mensaje; }
    /**
     * Null is stored as "", so getMensaje never returns null.
     */
    public void setMensaje(String mensaje) { this.mensaje = mensaje == null ? "" : mensaje; }

    public int getArchivosProcesados() { return archivosProcesados; }
    /**
     * Negative values are stored as zero; this applies to every count setter, so -3 becomes 0.
     */
    public void setArchivosProcesados(int archivosProcesados) {
        this.archivosProcesados = Math.max(archivosProcesados, 0);
    }

    public int getArchivosImportados() { return archivosImportados; }
    public void setArchivosImportados(int archivosImportados) {
        this.archivosImportados = Math.max(archivosImportados, 0);
    }

    public int getArchivosOmitidos() { return archivosOmitidos; }
    public void setArchivosOmitidos(int archivosOmitidos) {
        this.archivosOmitidos = Math.max(archivosOmitidos, 0);
    }

    /**
     * There is no setter. The count changes only through incrementarRechazados or fusionar.
     */
    public int getArchivosRechazados() { return archivosRechazados; }

    public void incrementarRechazados() {
        archivosRechazados++;
    }

    /**
     * Returns the live list. Events should be added through agregarEvento, which also appends the
     * matching subscriber entry.
     */
    public List<EventoCelda> getEventos() { return eventos; }
    /**
     * Copies the given list and resets the subscribers to one blank per event, so
     * setAbonadosDeclaradosPorEvento must be called after this method.
     */
    public void setEventos(List<EventoCelda> eventos) {
        this.eventos = eventos == null ? new ArrayList<>() : new ArrayList<>(eventos);
        this.abonadosDeclaradosPorEvento = new ArrayList<>();
        for (int i = 0; i < this.eventos.size(); i++) {
            this.abonadosDeclaradosPorEvento.add("");
        }
    }

    public List<String> getAbonadosDeclaradosPorEvento() {
        return abonadosDeclaradosPorEvento;
    }

    /**
     * Rebuilds the list to match the event count: values are trimmed, shorter input is padded with
     * "" and longer input is cut. With three events, ["A", " B "] becomes ["A", "B", ""].
     */
    public void setAbonadosDeclaradosPorEvento(List<String> abonadosDeclaradosPorEvento) {
        this.abonadosDeclaradosPorEvento = new ArrayList<>();
        int cantidadEventos = getCantidadEventos();

        for (int i = 0; i < cantidadEventos; i++) {
            String valor = "";
            if (abonadosDeclaradosPorEvento != null && i < abonadosDeclaradosPorEvento.size()) {
                valor = safe(abonadosDeclaradosPorEvento.get(i));
            }
            this.abonadosDeclaradosPorEvento.add(valor);
        }
    }

    /**
     * An index outside the list returns "" instead of throwing.
     */
    public String getAbonadoDeclaradoEvento(int indiceEvento) {
        if (indiceEvento < 0
                || abonadosDeclaradosPorEvento == null
                || indiceEvento >= abonadosDeclaradosPorEvento.size()) {
            return "";
        }
        return safe(abonadosDeclaradosPorEvento.get(indiceEvento));
    }

    public int getCantidadEventosConAbonadoDeclarado() {
        int cantidad = 0;
        if (abonadosDeclaradosPorEvento == null) {
            return cantidad;
        }

        for (String abonado : abonadosDeclaradosPorEvento) {
            if (!safe(abonado).isEmpty()) {
                cantidad++;
            }
        }
        return cantidad;
    }

    /**
     * True only when there is at least one event and every event has a non-blank subscriber; zero
     * events gives false.
     */
    public boolean tieneDeteccionAbonadoCompleta() {
        if (getCantidadEventos() == 0
                || abonadosDeclaradosPorEvento == null
                || abonadosDeclaradosPorEvento.size() != getCantidadEventos()) {
            return false;
        }

        for (String abonado : abonadosDeclaradosPorEvento) {
            if (safe(abonado).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public List<String> getErrores() { return errores; }
    /**
     * Keeps the caller's list itself, so later changes to it show here.
     */
    public void setErrores(List<String> errores) {
        this.errores = errores == null ? new ArrayList<>() : errores;
    }

    public List<DetalleProcesamientoArchivo> getDetallesArchivos() { return detallesArchivos; }
    public void setDetallesArchivos(List<DetalleProcesamientoArchivo> detallesArchivos) {
        this.detallesArchivos = detallesArchivos == null ? new ArrayList<>() : detallesArchivos;
    }

    public void incrementarProcesados() { archivosProcesados++; }
    public void incrementarImportados() { archivosImportados++; }
    public void incrementarOmitidos() { archivosOmitidos++; }

    public void agregarEvento(EventoCelda evento) {
        agregarEvento(evento, "");
    }

    /**
     * A null event is ignored and neither list grows. A null subscriber is stored as "".
     */
    public void agregarEvento(EventoCelda evento, String abonadoDeclarado) {
        if (evento == null) {
            return;
        }
        eventos.add(evento);
        abonadosDeclaradosPorEvento.add(safe(abonadoDeclarado));
    }

    public void agregarEventos(List<EventoCelda> eventos) {
        agregarEventos(eventos, "");
    }

    public void agregarEventos(List<EventoCelda> eventos, String abonadoDeclarado) {
        if (eventos == null || eventos.isEmpty()) return;
        for (EventoCelda evento : eventos) {
            agregarEvento(evento, abonadoDeclarado);
        }
    }

    /**
     * Errors are trimmed; null or blank messages are dropped.
     */
    public void agregarError(String error) {
        if (error != null && !error.trim().isEmpty()) {
            errores.add(error.trim());
        }
    }

    public void agregarDetalleArchivo(DetalleProcesamientoArchivo detalle) {
        if (detalle != null) {
            detallesArchivos.add(detalle);
        }
    }

    public int getCantidadEventos() {
        return eventos == null ? 0 : eventos.size();
    }

    public boolean tieneErrores() {
        return errores != null && !errores.isEmpty();
    }

    /**
     * Each error becomes one "- " line ending in a newline.
     */
    public String getDetalleErrores() {
        if (errores == null || errores.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String error : errores) {
            sb.append("- ").append(error).append("\n");
        }
        return sb.toString();
    }

    /**
     * The title also serves as the path prefix for the merged details.
     */
    public void fusionar(String titulo, ResultadoImportacionCarpeta otro) {
        fusionar(titulo, titulo, otro);
    }

    public void fusionar(String titulo, String prefijoRuta, ResultadoImportacionCarpeta otro) {
        fusionarInterno(titulo, prefijoRuta, otro, null);
    }

    /**
     * safe turns null into "", so passing null here forces a blank subscriber on every merged
     * event. The three-argument form instead keeps the child's own values.
     */
    public void fusionar(String titulo, String prefijoRuta, ResultadoImportacionCarpeta otro, String abonadoDeclarado) {
        fusionarInterno(titulo, prefijoRuta, otro, safe(abonadoDeclarado));
    }

    /**
     * A null forced subscriber means each event keeps the child's value at the same index.
     */
    private void fusionarInterno(String titulo, String prefijoRuta, ResultadoImportacionCarpeta otro, String abonadoForzado) {
        if (otro == null) return;

        archivosProcesados += otro.getArchivosProcesados();
        archivosImportados += otro.getArchivosImportados();
        archivosOmitidos += otro.getArchivosOmitidos();
        archivosRechazados += otro.getArchivosRechazados();

        List<EventoCelda> eventosOtro = otro.getEventos();
        if (eventosOtro != null) {
            for (int i = 0; i < eventosOtro.size(); i++) {
                String abonado = abonadoForzado == null
                    ? otro.getAbonadoDeclaradoEvento(i)
                    : abonadoForzado;
                agregarEvento(eventosOtro.get(i), abonado);
            }
        }

        if (otro.getDetallesArchivos() != null) {
            for (DetalleProcesamientoArchivo detalle : otro.getDetallesArchivos()) {
                if (detalle == null) {
                    continue;
                }
                // The result of conPrefijoRuta is not used. The same detail object from the child
                // is added here.
                detalle.conPrefijoRuta(prefijoRuta);
                agregarDetalleArchivo(detalle);
            }
        }

        if (otro.tieneErrores()) {
            // A title of " Carpeta 1 " with error "x" gives "Carpeta 1 - x"; a blank title leaves
            // errors unprefixed.
            String prefijo = titulo == null || titulo.trim().isEmpty() ? "" : titulo.trim() + " - ";
            for (String error : otro.getErrores()) {
                agregarError(prefijo + error);
            }
        }

        // Recomputed after every merge, overriding any earlier setExitoso: the merge succeeds once
        // at least one event has been collected.
        exitoso = getCantidadEventos() > 0;
    }

    /**
     * The event line counts incorporated records, not files, and observations are appended only
     * when errors exist.
     */
    public String construirResumen() {
        StringBuilder sb = new StringBuilder();
        sb.append("Archivos procesados: ").append(archivosProcesados).append("\n");
        sb.append("Archivos importados: ").append(archivosImportados).append("\n");
        sb.append("Archivos omitidos: ").append(archivosOmitidos).append("\n");
        sb.append("Archivos rechazados por duplicidad: ").append(archivosRechazados).append("\n");
        sb.append("Registros incorporados: ").append(getCantidadEventos()).append("\n");
        if (tieneErrores()) {
            sb.append("\nObservaciones:\n");
            sb.append(getDetalleErrores());
        }
        return sb.toString();
    }

    /**
     * Maps null to "" and trims, so blank and missing subscribers compare the same.
     */
    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
