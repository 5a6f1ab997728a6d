/*
 * Builds one entry per other source that analytic records come from. listar walks the records
 * through ServicioReferenciasContextualesAnaliticas.recorrer and feeds each one to an Acumulador.
 * resolver joins the counts and order range of each source with that source's metadata from
 * ServicioOtrasFuentes. Callers that walk the records themselves can get an Acumulador from
 * crearAcumulador and pass it to resolver.
 */
package Servicios;

import Modelo.Analisis.ConsultaReferenciasContextualesAnaliticas;
import Modelo.Analisis.FuenteOriginalContextualAnalitica;
import Modelo.Analisis.OrigenRegistroAnalitico;
import Modelo.Analisis.RegistroAnaliticoUnificado;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.FuenteOtra;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServicioFuentesOriginalesContextualesAnaliticas {

    public static final class Acumulador {
        private final LinkedHashMap<Long, Estadistica> estadisticas = new LinkedHashMap<>();
        /**
         * Only records from OTRAS_FUENTES with a positive source id are counted. Orders of 0 or
         * below add to the count but not to the range. Example: orders 5, 0, 2 give cantidad 3,
         * min 2, max 5.
         */
        public void registrar(RegistroAnaliticoUnificado r) {
            if (r == null || r.getOrigenDatos() != OrigenRegistroAnalitico.OTRAS_FUENTES
                    || r.getIdFuenteOtra() == null || r.getIdFuenteOtra() <= 0L) return;
            long id = r.getIdFuenteOtra();
            Estadistica e = estadisticas.computeIfAbsent(id, k -> new Estadistica());
            e.cantidad++;
            long orden = r.getOrden();
            if (orden > 0L) { if (e.minOrden == 0L || orden < e.minOrden) e.minOrden = orden; if (orden > e.maxOrden) e.maxOrden = orden; }
        }
        public boolean isVacio() { return estadisticas.isEmpty(); }
    }

    public Acumulador crearAcumulador() { return new Acumulador(); }

    public List<FuenteOriginalContextualAnalitica> listar(ResultadoAnalisisUnificado resultado,
            ConsultaReferenciasContextualesAnaliticas consulta) {
        Acumulador a = crearAcumulador();
        new ServicioReferenciasContextualesAnaliticas()
                .recorrer(resultado, consulta, r -> { if (Thread.currentThread().isInterrupted()) return false; a.registrar(r); return true; });
        return resolver(a);
    }

    public List<FuenteOriginalContextualAnalitica> resolver(Acumulador acumulador) {
        List<FuenteOriginalContextualAnalitica> out = new ArrayList<>();
        if (acumulador == null || acumulador.estadisticas.isEmpty()) return out;
        Map<Long, FuenteOtra> metadatos = new LinkedHashMap<>();
        // Indexes source metadata by positive id; a repeated id keeps the last entry listed.
        for (FuenteOtra f : new ServicioOtrasFuentes().listarFuentes())
            if (f != null && f.getIdFuente() != null && f.getIdFuente() > 0L) metadatos.put(f.getIdFuente(), f);
        for (Map.Entry<Long, Estadistica> en : acumulador.estadisticas.entrySet()) {
            long id = en.getKey(); Estadistica e = en.getValue(); FuenteOtra f = metadatos.get(id);
            // Sources without metadata still appear, with empty text fields and 0 for their record
            // count.
            out.add(new FuenteOriginalContextualAnalitica(id, f == null ? "" : f.getNombreArchivo(),
                    f == null ? "" : f.getFormatoOrigen(), f == null ? "" : f.getCriterio(),
                    f == null ? "" : f.getValorConsultado(), f == null ? "" : f.getFechaImportacion(),
                    f == null ? "" : f.getHashSha256(), e.cantidad, e.minOrden, e.maxOrden,
                    f == null ? 0L : f.getCantidadRegistros()));
        }
        // The result is ordered by source id, whatever order the records arrived in.
        out.sort(java.util.Comparator.comparingLong(FuenteOriginalContextualAnalitica::getIdFuente));
        return out;
    }

    /**
     * A minOrden of 0 means no positive order was seen for that source.
     */
    private static final class Estadistica { long cantidad; long minOrden; long maxOrden; }
}
