package Servicios;

import Modelo.Analisis.ConfiguracionAnalisisDirigido360;
import Modelo.Analisis.ModoExploracionEntidad360;
import Modelo.Analisis.ReferenciaRegistroAnalitico;
import Modelo.Analisis.RegistroCronologiaDirigida360;
import Modelo.Analisis.ResultadoAristaRedSocial360;
import Modelo.Analisis.ResultadoCaminoRedSocial360;
import Modelo.Analisis.ResultadoComparacionEntidades360;
import Modelo.Analisis.ResultadoEntidad360;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoHallazgoDirigido360;
import Modelo.Analisis.ResultadoRedSocialMultisalto360;
import Modelo.Analisis.ResultadoSintesisDirigida360;
import Modelo.Analisis.ResultadoViajeEntidad360;
import Modelo.Analisis.TipoHallazgoDirigido360;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Transforma el resultado de exploración en una capa de hallazgos y una
 * cronología acotada. Cada hallazgo conserva las evidencias que lo sustentan.
 */
public final class ServicioSintesisAnalisisDirigido360 {

    private static final int MAX_HALLAZGOS_VISIBLES = 1000;
    private static final int MAX_CRONOLOGIA_VISIBLE = 2500;

    /**
     * Sintetiza el resultado completo, sin filtrar por entidad.
     */
    public ResultadoSintesisDirigida360 construir(ResultadoExploracionEntidad360 resultado) {
        return construir(resultado, null);
    }

    /**
     * Sintetiza solo la entidad focal cuando el parámetro llega explícitamente.
     * En modo conjunto se preservan comparaciones y redes.
     */
    public ResultadoSintesisDirigida360 construir(ResultadoExploracionEntidad360 resultado, Integer indiceEntidad) {
        ResultadoSintesisDirigida360 salida = new ResultadoSintesisDirigida360();
        if (resultado == null || resultado.getEntidades().isEmpty()) {
            return salida;
        }

        List<ResultadoHallazgoDirigido360> hallazgos = new ArrayList<>(MAX_HALLAZGOS_VISIBLES);
        AcumuladorCronologia cronologia = new AcumuladorCronologia();
        int[] secuencia = new int[] {1};
        ConfiguracionAnalisisDirigido360 configuracion = CacheConfiguracionAnalisisDirigido360
                .obtenerResultado(resultado);
        int recurrenciaMinima = Math.max(1, configuracion.getRecurrenciaMinima());

        boolean filtrarEntidad = indiceEntidad != null
                && resultado.getModo() != ModoExploracionEntidad360.CONJUNTO;
        if (filtrarEntidad) {
            int indice = Math.max(0, Math.min(resultado.getEntidades().size() - 1, indiceEntidad));
            incorporarEntidad(resultado.getEntidades().get(indice), hallazgos, cronologia, secuencia);
            if (indice < resultado.getRedes().size()) {
                incorporarRed(resultado.getRedes().get(indice), hallazgos, cronologia, secuencia,
                        recurrenciaMinima);
            }
        } else {
            for (ResultadoEntidad360 e : resultado.getEntidades()) {
                incorporarEntidad(e, hallazgos, cronologia, secuencia);
            }
            for (ResultadoComparacionEntidades360 c : resultado.getComparaciones()) {
                incorporarComparacion(c, hallazgos, cronologia, secuencia, recurrenciaMinima);
            }
            for (ResultadoRedSocialMultisalto360 red : resultado.getRedes()) {
                incorporarRed(red, hallazgos, cronologia, secuencia, recurrenciaMinima);
            }
        }

        long totalHallazgos = Math.max(0L, secuencia[0] - 1L);
        List<RegistroCronologiaDirigida360> cronologiaVisible = cronologia.materializar();
        salida.setHallazgosTotales(totalHallazgos);
        salida.setCronologiaTotal(cronologia.total());
        salida.setHallazgosTruncados(totalHallazgos > hallazgos.size());
        salida.setCronologiaTruncada(cronologia.total() > cronologiaVisible.size());
        salida.setHallazgos(hallazgos);
        salida.setCronologia(cronologiaVisible);
        return salida;
    }

    private void incorporarEntidad(ResultadoEntidad360 e,
                                   List<ResultadoHallazgoDirigido360> hallazgos,
                                   AcumuladorCronologia cronologia,
                                   int[] secuencia) {
        if (e == null) {
            return;
        }
        String entidad = e.getEntidadVisible();
        ResultadoHallazgoDirigido360 presencia = nuevo(secuencia,
                TipoHallazgoDirigido360.PRESENCIA,
                entidad,
                "Presencia observada",
                String.valueOf(e.getRegistros()),
                "GENERAL: " + e.getGeneral() + " · OTRAS FUENTES: " + e.getOtrasFuentes()
                        + " · período: " + textoFecha(e.getPrimera()) + " — " + textoFecha(e.getUltima()));
        if (presencia != null) {
            presencia.agregarEvidencias(e.getEvidencias());
            hallazgos.add(presencia);
        }

        if (e.getGeneral() > 0L && e.getOtrasFuentes() > 0L) {
            ResultadoHallazgoDirigido360 h = nuevo(secuencia,
                    TipoHallazgoDirigido360.PRESENCIA_CRUZADA,
                    entidad,
                    "Presencia en ambos repositorios",
                    e.getGeneral() + " GENERAL / " + e.getOtrasFuentes() + " OTRAS",
                    "La identidad fue observada tanto en LLAMADAS/SMS/GPRS como en OTRAS FUENTES.");
            if (h != null) {
                h.agregarEvidencias(e.getEvidencias());
                hallazgos.add(h);
            }
        }

        if (e.getRelacionesDirectas() > 0L) {
            agregarHallazgo(hallazgos, nuevo(secuencia,
                    TipoHallazgoDirigido360.CONTACTOS,
                    entidad,
                    "Contactos directos observados",
                    String.valueOf(e.getRelacionesDirectas()),
                    "Cantidad de contactos distintos encontrados para la entidad en el alcance seleccionado."));
        }

        if (!e.getImei().isEmpty() || !e.getImsi().isEmpty() || !e.getIp().isEmpty()) {
            agregarHallazgo(hallazgos, nuevo(secuencia,
                    TipoHallazgoDirigido360.IDENTIDAD_TECNICA,
                    entidad,
                    "Identidad técnica observada",
                    "IMEI " + e.getImei().size() + " · IMSI " + e.getImsi().size() + " · IP " + e.getIp().size(),
                    "IMEI: " + unir(e.getImei(), 5) + " · IMSI: " + unir(e.getImsi(), 5)
                            + " · IP: " + unir(e.getIp(), 5)
                            + (e.getIp().isEmpty() ? "" : " · la IP compartida/dinámica es un indicio técnico más débil.")));
        }

        int indiceViaje = 0;
        for (ResultadoViajeEntidad360 viaje : e.getViajes()) {
            if (viaje == null) {
                continue;
            }
            ResultadoHallazgoDirigido360 h = nuevo(secuencia,
                    TipoHallazgoDirigido360.VIAJE,
                    entidad,
                    "Viaje / desplazamiento observado",
                    viaje.getDesde() + " → " + viaje.getHacia() + " · " + viaje.getDistanciaVisible(),
                    textoFecha(viaje.getInicio()) + " — " + textoFecha(viaje.getFin())
                            + " · velocidad mínima "
                            + String.format(Locale.ROOT, "%.1f km/h", viaje.getVelocidadMinimaKmh())
                            + (viaje.isIntervaloSinObservacion() ? " · intervalo extenso sin observación" : "")
                            + (viaje.isRevisarCompatibilidad() ? " · REVISAR compatibilidad espacio-temporal" : ""));
            if (h != null) {
                h.setEntidadViaje(entidad);
                h.setViajeDesde(viaje.getDesde());
                h.setViajeHacia(viaje.getHacia());
                h.setViajeInicio(viaje.getInicio());
                h.setViajeFin(viaje.getFin());
                h.agregarEvidencias(viaje.getEvidencias());
                hallazgos.add(h);
            }
            incorporarCronologiaViaje(entidad, viaje, cronologia, indiceViaje++);
        }

        incorporarReferenciasCronologicas(entidad, "Evidencia", e.getEvidencias(), cronologia);
        incorporarReferenciasCronologicas(entidad, "Evidencia geográfica", e.getEvidenciasMapa(), cronologia);
    }

    private void incorporarComparacion(ResultadoComparacionEntidades360 c,
                                       List<ResultadoHallazgoDirigido360> hallazgos,
                                       AcumuladorCronologia cronologia,
                                       int[] secuencia,
                                       int recurrenciaMinima) {
        if (c == null) {
            return;
        }
        String par = c.getParVisible();
        if (c.tieneRelacionDirecta()) {
            if (c.getRelacionesDirectas() >= recurrenciaMinima) {
                agregarHallazgo(hallazgos, comparacion(secuencia, c,
                        TipoHallazgoDirigido360.RELACION_DIRECTA,
                        "Relación directa",
                        String.valueOf(c.getRelacionesDirectas()),
                        "GENERAL: " + c.getRelacionesDirectasGeneral() + " · OTRAS: " + c.getRelacionesDirectasOtras()));
            }
        } else if (c.tieneRelacionIndirecta()) {
            agregarHallazgo(hallazgos, comparacion(secuencia, c,
                    TipoHallazgoDirigido360.RELACION_INDIRECTA,
                    "Relación indirecta",
                    c.getSaltosRelacion() + " salto(s)",
                    c.getCaminoRelacion()));
        }
        if (c.getCoincidenciasTemporales() >= recurrenciaMinima) {
            agregarHallazgo(hallazgos, comparacion(secuencia, c,
                    TipoHallazgoDirigido360.COINCIDENCIA_TEMPORAL,
                    "Coincidencia temporal",
                    String.valueOf(c.getCoincidenciasTemporales()),
                    "Diferencia mín. " + duracion(c.getDiferenciaTemporalMinimaSegundos())
                            + " · media " + duracion(Math.round(c.getDiferenciaTemporalMediaSegundos()))
                            + " · máx. " + duracion(c.getDiferenciaTemporalMaximaSegundos())
                            + " · " + c.getCoincidenciasSoloTemporales()
                            + " sin coincidencia espacial comprobable"));
        }
        if (c.getContextosEspacialesTotales() >= recurrenciaMinima) {
            agregarHallazgo(hallazgos, comparacion(secuencia, c,
                    TipoHallazgoDirigido360.COINCIDENCIA_ESPACIAL_HISTORICA,
                    "Coincidencia espacial histórica",
                    c.getContextosEspacialesTotales() + " contexto(s)",
                    "Misma celda: " + c.getContextosEspacialesMismaCelda()
                            + " · coberturas superpuestas: " + c.getContextosEspacialesCoberturaSuperpuesta()
                            + " · no implica simultaneidad"
                            + (c.isEspaciosTruncados() ? " · índice espacial acotado" : "")));
        }
        if (c.getCoincidenciasEspacioTemporales() >= recurrenciaMinima) {
            agregarHallazgo(hallazgos, comparacion(secuencia, c,
                    TipoHallazgoDirigido360.COINCIDENCIA_ESPACIO_TEMPORAL,
                    "Coincidencia espacio-temporal",
                    String.valueOf(c.getCoincidenciasEspacioTemporales()),
                    "Misma celda: " + c.getCoincidenciasMismaCelda()
                            + " · coberturas superpuestas: " + c.getCoincidenciasCoberturaSuperpuesta()));
        }
        if (c.tieneIdentidadTecnicaCompartida()) {
            agregarHallazgo(hallazgos, comparacion(secuencia, c,
                    TipoHallazgoDirigido360.IDENTIDAD_TECNICA,
                    "Identidad técnica compartida",
                    "Detectada",
                    "IMEI: " + unir(c.getImeiCompartidos(), 5)
                            + " · IMSI: " + unir(c.getImsiCompartidos(), 5)
                            + " · IP: " + unir(c.getIpCompartidas(), 5)
                            + " · una IP compartida no identifica por sí sola a una persona"));
        }
        if (c.getTrayectoriasCompatibles() >= recurrenciaMinima) {
            agregarHallazgo(hallazgos, comparacion(secuencia, c,
                    TipoHallazgoDirigido360.MOVILIDAD_CORRELACIONADA,
                    "Movilidad correlacionada",
                    c.getTrayectoriasCompatibles() + " trayectoria(s)",
                    "Secuencias origen/destino temporalmente compatibles; no afirma desplazamiento físico conjunto."));
        }
        incorporarReferenciasCronologicas(par, "Evidencia comparativa", c.getEvidencias(), cronologia);
    }

    private void incorporarRed(ResultadoRedSocialMultisalto360 red,
                               List<ResultadoHallazgoDirigido360> hallazgos,
                               AcumuladorCronologia cronologia,
                               int[] secuencia,
                               int recurrenciaMinima) {
        if (red == null || red.getNodos().isEmpty()) {
            return;
        }
        String raices = String.join("; ", red.getRaices());
        ResultadoHallazgoDirigido360 resumen = nuevo(secuencia,
                TipoHallazgoDirigido360.RED_MULTISALTO,
                raices,
                "Red social multisalto",
                red.getNodos().size() + " nodo(s) / " + red.getAristas().size() + " vínculo(s)",
                "Profundidad alcanzada " + red.getProfundidadAlcanzada()
                        + " de " + red.getProfundidadSolicitada()
                        + " · cierres de ciclo " + red.getCierresCiclo()
                        + (red.isTruncada() ? " · vista truncada por límites de seguridad" : ""));
        if (resumen != null) {
            agregarEvidenciasRed(resumen, red.getAristas());
            hallazgos.add(resumen);
        }
        if (red.getCierresCiclo() >= recurrenciaMinima) {
            ResultadoHallazgoDirigido360 ciclo = nuevo(secuencia,
                    TipoHallazgoDirigido360.CICLO_RED,
                    raices,
                    "Ciclos detectados en la red",
                    String.valueOf(red.getCierresCiclo()),
                    "Cierres de ciclo observados durante la expansión BFS. No constituyen por sí solos una valoración de importancia.");
            if (ciclo != null) {
                agregarEvidenciasRed(ciclo, red.getAristas());
                hallazgos.add(ciclo);
            }
        }
        Map<String, ResultadoAristaRedSocial360> aristasPorPar =
                secuencia[0] <= MAX_HALLAZGOS_VISIBLES ? construirIndiceAristas(red.getAristas()) : null;
        for (ResultadoCaminoRedSocial360 camino : red.getCaminosEntreRaices()) {
            if (camino == null) {
                continue;
            }
            ResultadoHallazgoDirigido360 h = nuevo(secuencia,
                    TipoHallazgoDirigido360.CAMINO_SOCIAL,
                    camino.getOrigen() + " ↔ " + camino.getDestino(),
                    "Camino social mínimo",
                    camino.getSaltos() + " salto(s)",
                    camino.getCaminoVisible());
            if (h != null) {
                agregarEvidenciasCamino(h, camino, aristasPorPar);
                hallazgos.add(h);
            }
        }
        for (ResultadoAristaRedSocial360 arista : red.getAristas()) {
            if (arista == null) {
                continue;
            }
            incorporarReferenciasCronologicas(
                    arista.getEntidadA() + " ↔ " + arista.getEntidadB(),
                    "Vínculo de red",
                    arista.getEvidencias(),
                    cronologia);
        }
    }

    private ResultadoHallazgoDirigido360 comparacion(int[] secuencia,
                                                     ResultadoComparacionEntidades360 c,
                                                     TipoHallazgoDirigido360 tipo,
                                                     String titulo,
                                                     String valor,
                                                     String detalle) {
        ResultadoHallazgoDirigido360 h = nuevo(secuencia, tipo, c.getParVisible(), titulo, valor, detalle);
        if (h == null) {
            return null;
        }
        h.setParComparacion(c.getParVisible());
        h.setTipoComparacion(titulo);
        h.agregarEvidencias(c.getEvidencias());
        return h;
    }

    private ResultadoHallazgoDirigido360 nuevo(int[] secuencia,
                                               TipoHallazgoDirigido360 tipo,
                                               String entidades,
                                               String titulo,
                                               String valor,
                                               String detalle) {
        int correlativo = secuencia[0]++;
        if (correlativo > MAX_HALLAZGOS_VISIBLES) {
            return null;
        }
        ResultadoHallazgoDirigido360 h = new ResultadoHallazgoDirigido360();
        h.setId(String.format(Locale.ROOT, "DIR-%04d", correlativo));
        h.setTipo(tipo);
        h.setEntidades(entidades);
        h.setTitulo(titulo);
        h.setValor(valor);
        h.setDetalle(detalle);
        return h;
    }

    private void incorporarCronologiaViaje(String entidad,
                                           ResultadoViajeEntidad360 viaje,
                                           AcumuladorCronologia cronologia,
                                           int indice) {
        if (viaje == null) {
            return;
        }
        ReferenciaRegistroAnalitico primera = primeraReferencia(viaje.getEvidencias());
        ReferenciaRegistroAnalitico ultima = ultimaReferencia(viaje.getEvidencias());
        if (viaje.getInicio() != null) {
            cronologia.agregar(viaje.getInicio(), entidad, "Inicio de viaje",
                    viaje.getDesde() + " → " + viaje.getHacia() + " · " + viaje.getDistanciaVisible(),
                    primera);
        }
        if (viaje.getFin() != null && (viaje.getInicio() == null || !viaje.getFin().equals(viaje.getInicio()))) {
            cronologia.agregar(viaje.getFin(), entidad, "Fin de viaje",
                    viaje.getDesde() + " → " + viaje.getHacia() + " · " + viaje.getDistanciaVisible(),
                    ultima);
        }
    }

    private void incorporarReferenciasCronologicas(String entidad,
                                                   String tipo,
                                                   List<ReferenciaRegistroAnalitico> referencias,
                                                   AcumuladorCronologia cronologia) {
        if (referencias == null) {
            return;
        }
        for (ReferenciaRegistroAnalitico ref : referencias) {
            if (ref == null || ref.getMomento() == null) {
                continue;
            }
            String fuente = limpiar(ref.getDescripcionFuente());
            cronologia.agregar(ref.getMomento(), entidad, tipo,
                    fuente.isEmpty() ? "Referencia de evidencia" : fuente, ref);
        }
    }

    private void agregarEvidenciasRed(ResultadoHallazgoDirigido360 h,
                                      List<ResultadoAristaRedSocial360> aristas) {
        if (h == null || aristas == null) {
            return;
        }
        for (ResultadoAristaRedSocial360 a : aristas) {
            if (a == null) {
                continue;
            }
            h.agregarEvidencias(a.getEvidencias());
            if (h.getEvidencias().size() >= 256) {
                break;
            }
        }
    }

    /**
     * Indexa cada arista por su clave de par canónica, independiente del
     * sentido, para resolver los saltos de los caminos mínimos.
     */
    private Map<String, ResultadoAristaRedSocial360> construirIndiceAristas(
            List<ResultadoAristaRedSocial360> aristas) {
        Map<String, ResultadoAristaRedSocial360> porPar = new LinkedHashMap<>();
        if (aristas == null) {
            return porPar;
        }
        for (ResultadoAristaRedSocial360 a : aristas) {
            if (a == null) {
                continue;
            }
            porPar.put(clavePar(a.getClaveA(), a.getClaveB()), a);
        }
        return porPar;
    }

    /**
     * Incorpora las evidencias de cada salto del camino mínimo mediante una
     * búsqueda por par contiguo.
     */
    private void agregarEvidenciasCamino(ResultadoHallazgoDirigido360 h,
                                         ResultadoCaminoRedSocial360 camino,
                                         Map<String, ResultadoAristaRedSocial360> porPar) {
        if (h == null || camino == null || porPar == null || camino.getNodos().size() < 2) {
            return;
        }
        for (int i = 0; i < camino.getNodos().size() - 1; i++) {
            ResultadoAristaRedSocial360 a = porPar.get(
                    clavePar(camino.getNodos().get(i), camino.getNodos().get(i + 1)));
            if (a != null) {
                h.agregarEvidencias(a.getEvidencias());
            }
        }
    }

    private String clavePar(String a, String b) {
        String x = limpiar(a).toUpperCase(Locale.ROOT);
        String y = limpiar(b).toUpperCase(Locale.ROOT);
        return x.compareTo(y) <= 0 ? x + "\u0000" + y : y + "\u0000" + x;
    }

    private void agregarHallazgo(List<ResultadoHallazgoDirigido360> hallazgos,
                                 ResultadoHallazgoDirigido360 hallazgo) {
        if (hallazgos != null && hallazgo != null) {
            hallazgos.add(hallazgo);
        }
    }

    /**
     * Mantiene cronología única y acotada antes de crear objetos de salida.
     */
    private final class AcumuladorCronologia {
        private final LinkedHashMap<String, CandidatoCronologia> unicos = new LinkedHashMap<>();

        private void agregar(LocalDateTime momento,
                             String entidad,
                             String tipo,
                             String descripcion,
                             ReferenciaRegistroAnalitico evidencia) {
            String entidadLimpia = limpiar(entidad);
            String tipoLimpio = limpiar(tipo);
            String descripcionLimpia = limpiar(descripcion);
            String referencia = referenciaVisible(evidencia);
            String clave;
            if (!referencia.isEmpty()) {
                clave = (momento == null ? "" : momento.toString()) + "|REF|" + referencia;
            } else {
                clave = (momento == null ? "" : momento.toString()) + "|AGG|" + entidadLimpia
                        + "|" + tipoLimpio + "|" + descripcionLimpia;
            }
            if (!unicos.containsKey(clave)) {
                unicos.put(clave, new CandidatoCronologia(momento, entidadLimpia, tipoLimpio,
                        descripcionLimpia, evidencia));
            }
        }

        private long total() {
            return unicos.size();
        }

        private List<RegistroCronologiaDirigida360> materializar() {
            if (unicos.isEmpty()) {
                return new ArrayList<>();
            }
            List<CandidatoCronologia> ordenados = new ArrayList<>(unicos.values());
            ordenados.sort(Comparator
                    .comparing(CandidatoCronologia::getMomento,
                            Comparator.nullsLast(Comparator.<LocalDateTime>naturalOrder()))
                    .thenComparing(CandidatoCronologia::getEntidad)
                    .thenComparing(CandidatoCronologia::getTipo));
            if (ordenados.size() <= MAX_CRONOLOGIA_VISIBLE) {
                List<RegistroCronologiaDirigida360> salida = new ArrayList<>(ordenados.size());
                for (CandidatoCronologia c : ordenados) {
                    salida.add(c.materializar());
                }
                return salida;
            }
            List<RegistroCronologiaDirigida360> salida = new ArrayList<>(MAX_CRONOLOGIA_VISIBLE);
            salida.add(ordenados.get(0).materializar());
            double paso = (ordenados.size() - 1) / (double) (MAX_CRONOLOGIA_VISIBLE - 1);
            int ultimo = 0;
            for (int i = 1; i < MAX_CRONOLOGIA_VISIBLE - 1; i++) {
                int indice = (int) Math.round(i * paso);
                indice = Math.max(ultimo + 1, Math.min(ordenados.size() - 2, indice));
                salida.add(ordenados.get(indice).materializar());
                ultimo = indice;
            }
            salida.add(ordenados.get(ordenados.size() - 1).materializar());
            return salida;
        }
    }

    private final class CandidatoCronologia {
        private final LocalDateTime momento;
        private final String entidad;
        private final String tipo;
        private final String descripcion;
        private final ReferenciaRegistroAnalitico evidencia;

        private CandidatoCronologia(LocalDateTime momento,
                                    String entidad,
                                    String tipo,
                                    String descripcion,
                                    ReferenciaRegistroAnalitico evidencia) {
            this.momento = momento;
            this.entidad = entidad;
            this.tipo = tipo;
            this.descripcion = descripcion;
            this.evidencia = evidencia;
        }

        private LocalDateTime getMomento() {
            return momento;
        }

        private String getEntidad() {
            return entidad;
        }

        private String getTipo() {
            return tipo;
        }

        private RegistroCronologiaDirigida360 materializar() {
            RegistroCronologiaDirigida360 r = new RegistroCronologiaDirigida360();
            r.setMomento(momento);
            r.setEntidad(entidad);
            r.setTipo(tipo);
            r.setDescripcion(descripcion);
            if (evidencia != null) {
                r.agregarEvidencia(evidencia);
            }
            return r;
        }
    }

    private String referenciaVisible(ReferenciaRegistroAnalitico ref) {
        if (ref == null) {
            return "";
        }
        String visible = limpiar(ref.getReferenciaVisible());
        return visible.isEmpty() ? limpiar(ref.getClaveTrazabilidad()) : visible;
    }

    private ReferenciaRegistroAnalitico primeraReferencia(List<ReferenciaRegistroAnalitico> refs) {
        ReferenciaRegistroAnalitico mejor = null;
        if (refs != null) {
            for (ReferenciaRegistroAnalitico r : refs) {
                if (r != null && r.getMomento() != null
                        && (mejor == null || r.getMomento().isBefore(mejor.getMomento()))) {
                    mejor = r;
                }
            }
        }
        return mejor;
    }

    private ReferenciaRegistroAnalitico ultimaReferencia(List<ReferenciaRegistroAnalitico> refs) {
        ReferenciaRegistroAnalitico mejor = null;
        if (refs != null) {
            for (ReferenciaRegistroAnalitico r : refs) {
                if (r != null && r.getMomento() != null
                        && (mejor == null || r.getMomento().isAfter(mejor.getMomento()))) {
                    mejor = r;
                }
            }
        }
        return mejor;
    }

    private String unir(Set<String> valores, int maximo) {
        if (valores == null || valores.isEmpty()) {
            return "—";
        }
        StringBuilder s = new StringBuilder();
        int i = 0;
        for (String valor : valores) {
            if (i >= maximo) {
                break;
            }
            if (s.length() > 0) {
                s.append(" · ");
            }
            s.append(valor);
            i++;
        }
        if (valores.size() > maximo) {
            s.append(" · +").append(valores.size() - maximo).append(" más");
        }
        return s.toString();
    }

    private String duracion(long segundos) {
        if (segundos < 0L) {
            return "—";
        }
        long h = segundos / 3600L;
        long m = (segundos % 3600L) / 60L;
        long s = segundos % 60L;
        if (h > 0L) {
            return h + "h " + m + "m " + s + "s";
        }
        if (m > 0L) {
            return m + "m " + s + "s";
        }
        return s + "s";
    }

    private String textoFecha(LocalDateTime v) {
        return v == null ? "—" : v.toString().replace('T', ' ');
    }

    private String limpiar(String v) {
        return v == null ? "" : v.trim();
    }
}
