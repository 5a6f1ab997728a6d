/*
 * Summarises a stream of unified records for contextual display and keeps bounded samples of them.
 * Each call to incorporar counts the record and splits it between other sources and the general
 * origin. It tracks how many have valid coordinates and the earliest and latest moments. The
 * record is appended to the preview and to the map list only while each is under the limit passed
 * on that call. The map list can later be replaced wholesale, and both lists are exposed only as
 * read-only views.
 */
package Modelo.Analisis;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ResumenReferenciasContextualesAnaliticas {
    private long total;
    private long general;
    private long otras;
    private long conGeografia;
    private LocalDateTime primera;
    private LocalDateTime ultima;
    private final List<FilaReferenciaContextualAnalitica> vistaPrevia = new ArrayList<FilaReferenciaContextualAnalitica>();
    private final List<ReferenciaRegistroAnalitico> referenciasMapa = new ArrayList<ReferenciaRegistroAnalitico>();

    public void incorporar(RegistroAnaliticoUnificado r, int maxVista, int maxMapa) {
        if (r == null) return;
        total++;
        // Any origin other than OTRAS_FUENTES, including a null origin, counts as general, so
        // general + otras always equals total.
        if (r.getOrigenDatos() == OrigenRegistroAnalitico.OTRAS_FUENTES) otras++; else general++;
        if (r.tieneCoordenadasValidas()) conGeografia++;
        LocalDateTime m = r.getMomentoTemporal();
        if (m != null) {
            if (primera == null || m.isBefore(primera)) primera = m;
            if (ultima == null || m.isAfter(ultima)) ultima = m;
        }
        // Only the first records fill the preview; with maxVista 3 the fourth record is counted
        // but not shown, and a maxVista of zero or less keeps the preview empty.
        if (maxVista > 0 && vistaPrevia.size() < maxVista) vistaPrevia.add(new FilaReferenciaContextualAnalitica(r));
        // Records without valid coordinates never enter the map list, even when there is room.
        if (maxMapa > 0 && r.tieneCoordenadasValidas() && referenciasMapa.size() < maxMapa) referenciasMapa.add(ReferenciaRegistroAnalitico.desde(r));
    }

    public long getTotal() { return total; }
    public long getGeneral() { return general; }
    public long getOtras() { return otras; }
    public long getConGeografia() { return conGeografia; }
    public LocalDateTime getPrimera() { return primera; }
    public LocalDateTime getUltima() { return ultima; }

    /**
     * Clears the current map references before reading the argument, so null leaves the list
     * empty. Null entries are dropped, and maxMapa is not applied here.
     */
    public void reemplazarReferenciasMapa(Iterable<ReferenciaRegistroAnalitico> referencias) {
        referenciasMapa.clear();
        if (referencias == null) return;
        for (ReferenciaRegistroAnalitico ref : referencias) {
            if (ref != null) referenciasMapa.add(ref);
        }
    }
    /**
     * Callers get a read-only view over the live list, so later incorporar calls show through it.
     */
    public List<FilaReferenciaContextualAnalitica> getVistaPrevia() { return Collections.unmodifiableList(vistaPrevia); }
    public List<ReferenciaRegistroAnalitico> getReferenciasMapa() { return Collections.unmodifiableList(referenciasMapa); }
}
