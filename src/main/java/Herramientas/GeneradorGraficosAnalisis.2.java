package Herramientas;
import Modelo.Analisis.MetricasEspacialesVisualesUnificadas;
import Modelo.Analisis.MetricasPerfilVisualAnalitico;
import Modelo.Analisis.ResultadoAnalisisBase;
import Modelo.Analisis.ResultadoAnalisisUnificado;
import Modelo.Analisis.ResultadoCeldaAnalitica;
import Modelo.Analisis.ResultadoCeldaUnificada;
import Modelo.Analisis.ResultadoEspacialMovilidadUnificado;
import Modelo.Analisis.ResultadoMovilidadAnalitica;
import Modelo.Analisis.ResultadoPerfilEntidadUnificado;
import Modelo.Analisis.ResultadoRelacionDirectaAnalitica;
import Modelo.Analisis.ResultadoRelacionDirectaUnificada;
import Modelo.Analisis.ResultadoTransicionMovilidadAnalitica;
import Modelo.Analisis.ResultadoViajeAnalitico;
import Modelo.Analisis.ResultadoViajeUnificado;
import Modelo.Analisis.ResumenEntidadAnalitica;
import Servicios.CacheMetricasEspacialesAnalisis;
import Servicios.CacheMetricasPerfilesAnalisis;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Genera en memoria las imágenes de los gráficos de análisis.
 */
public final class GeneradorGraficosAnalisis {

    // Colores usados de todos los graficos
    private static final Color FONDO = new Color(250, 250, 250);
    private static final Color TEXTO = new Color(35, 35, 35);
    private static final Color TEXTO_SECUNDARIO = new Color(95, 95, 95);
    private static final Color REJILLA = new Color(224, 228, 232);

    private static final Color AZUL_OSCURO = new Color(10, 77, 125);
    private static final Color AZUL = new Color(35, 112, 184);
    private static final Color CELESTE = new Color(46, 139, 192);
    private static final Color TURQUESA = new Color(48, 151, 143);
    private static final Color GRIS_AZUL = new Color(126, 145, 160);

    private static final Font FUENTE_TITULO = new Font("Arial", Font.BOLD, 15);
    private static final Font FUENTE_SUBTITULO = new Font("Arial", Font.BOLD, 12);
    private static final Font FUENTE_CHICA = new Font("Arial", Font.PLAIN, 10);

    /**
     * One row of the comparison chart, built from either a historical or a unified profile.
     */
    private static final class PerfilComparativo {
        final String entidad;
        final long registros;
        final long llamadas;
        final long sms;
        final long gprs;
        final long celdas;
        final long relaciones;
        final long viajes;

        PerfilComparativo(String entidad, long registros, long llamadas, long sms, long gprs,
                          long celdas, long relaciones, long viajes) {
            // A null entity name is stored as empty text so abreviar and the drawing calls always
            // receive a string.
            this.entidad = entidad == null ? "" : entidad;
            this.registros = registros;
            this.llamadas = llamadas;
            this.sms = sms;
            this.gprs = gprs;
            this.celdas = celdas;
            this.relaciones = relaciones;
            this.viajes = viajes;
        }
    }

    /**
     * Perfil visual de una entidad.
     *
     * Muestra en una sola imagen:
     * resumen general,
     * actividad por tipo,
     * actividad por hora,
     * distribución semanal.
     * Sirve tanto para el proceso histórico como para el unificado.
     */

    public static ImageIcon generarPerfilAnalitico(ResumenEntidadAnalitica perfil,
                                                   ResultadoAnalisisBase resultado,
                                                   int anchoSolicitado,
                                                   int altoSolicitado) {
        // Returns null when there is no profile. A null result skips the relation and trip
        // sections.
        if (perfil == null) {
            return null;
        }

        PerfilVisual datos = new PerfilVisual();
        datos.entidad = perfil.getEtiqueta();
        datos.registros = perfil.getEventos();
        datos.llamadas = perfil.getLlamadas();
        datos.sms = perfil.getSms();
        datos.gprs = perfil.getGprs();
        // Other records are whatever the total leaves after calls, SMS and GPRS, floored at zero.
        // For example, 100 records with 40 calls, 30 SMS and 20 GPRS give 10; if the three types
        // add up to more than the total, the result is 0, not negative.
        datos.otros = Math.max(0L, datos.registros - datos.llamadas - datos.sms - datos.gprs);
        // The historical result has no split by source, so GENERAL takes the whole total and OTRAS
        // FUENTES is set to 0.
        datos.general = datos.registros;
        datos.otras = 0L;
        datos.diasActivos = perfil.getDiasActivos();
        datos.celdas = perfil.getCeldas();
        datos.localidades = perfil.getLocalidades();
        // The historical summary has no province count, so it is shown as 0.
        datos.provincias = 0;

        // If no metrics are cached for this subscriber, the hour, weekday, direction and top-cell
        // fields keep the values PerfilVisual starts with.
        MetricasPerfilVisualAnalitico metricasVisuales =
                CacheMetricasPerfilesAnalisis.obtenerHistorico(resultado, perfil.getIdAbonado());
        if (metricasVisuales != null) {
            datos.horas = metricasVisuales.getActividadPorHora();
            datos.diasSemana = metricasVisuales.getActividadPorDiaSemana();
            datos.salientes = metricasVisuales.getSalientes();
            datos.entrantes = metricasVisuales.getEntrantes();
            datos.sinDireccion = metricasVisuales.getDireccionNoDeterminada();
            datos.celdasTop.putAll(metricasVisuales.getTopCeldas());
        }

        datos.primera = perfil.getPrimera();
        datos.ultima = perfil.getUltima();

        if (resultado != null && resultado.getRelacional() != null) {
            for (ResultadoRelacionDirectaAnalitica r : resultado.getRelacional().getRelacionesDirectas()) {
                if (r == null || (r.getIdEntidadA() != perfil.getIdAbonado()
                        && r.getIdEntidadB() != perfil.getIdAbonado())) {
                    continue;
                }
                // In the historical path, the relation count is the number of direct relations in
                // which this subscriber appears on either side.
                datos.relaciones++;
                boolean esA = r.getIdEntidadA() == perfil.getIdAbonado();
                // The counterpart is the opposite side of the pair, weighted by the relation's
                // events. The unified path weights by records instead.
                datos.agregarRelacion(esA ? r.getEntidadB() : r.getEntidadA(), r.getEventos());
            }
        }

        if (resultado != null && resultado.getMovilidad() != null) {
            // In the historical path, cell changes come from the mobility result. In the unified
            // path they come from the cached visual metrics.
            datos.cambiosCelda = resultado.getMovilidad().getCambiosCelda(perfil.getIdAbonado());
            for (ResultadoViajeAnalitico v : resultado.getMovilidad().getViajes()) {
                if (v != null && v.getIdEntidad() == perfil.getIdAbonado()) {
                    datos.viajes++;
                }
            }
        }

        return generarPerfilAnalitico(datos, anchoSolicitado, altoSolicitado);
    }

    public static ImageIcon generarPerfilAnalitico(ResultadoPerfilEntidadUnificado perfil,
                                                   ResultadoAnalisisUnificado resultado,
                                                   int anchoSolicitado,
                                                   int altoSolicitado) {
        if (perfil == null) {
            return null;
        }

        PerfilVisual datos = new PerfilVisual();
        datos.entidad = perfil.getEntidadVisible();
        datos.registros = perfil.getRegistros();
        datos.llamadas = perfil.getLlamadas();
        datos.sms = perfil.getSms();
        datos.gprs = perfil.getGprs();
        datos.otros = perfil.getOtros();
        datos.general = perfil.getRegistrosLlamadasSmsGprs();
        datos.otras = perfil.getRegistrosOtrasFuentes();
        datos.diasActivos = perfil.getDiasActivos();
        datos.celdas = perfil.getCeldas();
        datos.localidades = perfil.getLocalidades();
        datos.provincias = perfil.getProvincias();
        // The unified relation count comes from the profile itself. The loop below only fills the
        // top-contacts ranking and does not increment it.
        datos.relaciones = perfil.getRelacionesDirectas();
        datos.coincidenciasTemporales = perfil.getCoincidenciasTemporales();
        datos.coincidenciasEspaciales = perfil.getCoincidenciasEspaciales();
        datos.viajes = perfil.getViajes();
        datos.hallazgos = perfil.getHallazgos();
        datos.imei = perfil.getImeiDistintos();
        datos.imsi = perfil.getImsiDistintos();
        datos.ip = perfil.getIpDistintas();

        MetricasPerfilVisualAnalitico metricasVisuales =
                CacheMetricasPerfilesAnalisis.obtenerUnificado(resultado, perfil.getClaveEntidad());
        if (metricasVisuales != null) {
            datos.horas = metricasVisuales.getActividadPorHora();
            datos.diasSemana = metricasVisuales.getActividadPorDiaSemana();
            datos.salientes = metricasVisuales.getSalientes();
            datos.entrantes = metricasVisuales.getEntrantes();
            datos.sinDireccion = metricasVisuales.getDireccionNoDeterminada();
            datos.cambiosCelda = metricasVisuales.getCambiosCelda();
            datos.celdasTop.putAll(metricasVisuales.getTopCeldas());
        }

        datos.primera = perfil.getPrimera();
        datos.ultima = perfil.getUltima();

        if (resultado != null && resultado.getRelacional() != null) {
            String clave = perfil.getClaveEntidad() == null ? "" : perfil.getClaveEntidad().trim();
            for (ResultadoRelacionDirectaUnificada r : resultado.getRelacional().getRelacionesDirectas()) {
                if (r == null) {
                    continue;
                }
                // A null key is treated as empty and trimmed before comparing, and the comparison
                // ignores case. If the key matches both sides, the entity counts as side A and B
                // is taken as the counterpart.
                boolean esA = clave.equalsIgnoreCase(r.getClaveA());
                boolean esB = clave.equalsIgnoreCase(r.getClaveB());
                if (!esA && !esB) {
                    continue;
                }
                datos.agregarRelacion(esA ? r.getEntidadB() : r.getEntidadA(), r.getRegistros());
            }
        }

        return generarPerfilAnalitico(datos, anchoSolicitado, altoSolicitado);
    }

    public static ImageIcon generarComparativaPerfilesHistoricos(List<ResumenEntidadAnalitica> perfiles,
                                                                 int anchoSolicitado,
                                                                 int altoSolicitado) {
        List<PerfilComparativo> datos = new ArrayList<>();
        if (perfiles != null) {
            for (ResumenEntidadAnalitica p : perfiles) {
                if (p == null) {
                    continue;
                }
                datos.add(new PerfilComparativo(
                        p.getEtiqueta(),
                        p.getEventos(),
                        p.getLlamadas(),
                        p.getSms(),
                        p.getGprs(),
                        p.getCeldas(),
                        0L,
                        0L));
            }
        }
        return generarComparativaPerfiles(datos, anchoSolicitado, altoSolicitado);
    }

    public static ImageIcon generarComparativaPerfilesUnificados(List<ResultadoPerfilEntidadUnificado> perfiles,
                                                                 int anchoSolicitado,
                                                                 int altoSolicitado) {
        List<PerfilComparativo> datos = new ArrayList<>();
        if (perfiles != null) {
            for (ResultadoPerfilEntidadUnificado p : perfiles) {
                if (p == null) {
                    continue;
                }
                datos.add(new PerfilComparativo(
                        p.getEntidadVisible(),
                        p.getRegistros(),
                        p.getLlamadas(),
                        p.getSms(),
                        p.getGprs(),
                        p.getCeldas(),
                        p.getRelacionesDirectas(),
                        p.getViajes()));
            }
        }
        return generarComparativaPerfiles(datos, anchoSolicitado, altoSolicitado);
    }

    /**
     * Draws the shared profile layout: six summary cards, a title line and two rows of three
     * panels. It is used by both the historical and unified overloads.
     */
    private static ImageIcon generarPerfilAnalitico(PerfilVisual d, int anchoSolicitado, int altoSolicitado) {
        int ancho = limitar(anchoSolicitado, 1050, 2200, 1500);
        int alto = limitar(altoSolicitado, 720, 1400, 900);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);

        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int m = 18;
            int gap = 12;
            int cardH = 68;
            int cards = 6;
            // Six cards share the width after two margins and five gaps, with at least 135 px
            // each. At 1500 px that is (1500 - 36 - 60) / 6 = 234 px.
            int cardW = Math.max(135, (ancho - m * 2 - gap * (cards - 1)) / cards);

            String[][] metricas = {
                    { String.valueOf(d.registros), "REGISTROS" },
                    { String.valueOf(d.diasActivos), "DÍAS ACTIVOS" },
                    { String.valueOf(d.relaciones), "RELACIONES" },
                    { String.valueOf(d.celdas), "CELDAS / UBICACIONES" },
                    { String.valueOf(d.viajes), "VIAJES" },
                    { String.valueOf(d.hallazgos), "HALLAZGOS" }
            };

            for (int i = 0; i < metricas.length; i++) {
                dibujarTarjeta(g, m + i * (cardW + gap), m, cardW, cardH,
                        metricas[i][0], metricas[i][1], AZUL_OSCURO);
            }

            int tituloY = m + cardH + 24;
            g.setColor(TEXTO);
            g.setFont(FUENTE_TITULO);
            g.drawString(abreviar(d.entidad, 72), m, tituloY);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString("Primera: " + fechaHora(d.primera) + " · Última: " + fechaHora(d.ultima), m, tituloY + 18);

            int y1 = tituloY + 34;
            int disponible = alto - y1 - m;
            // Two panel rows split the height below the title. At 900 px, y1 = 144 and there are
            // 738 px available, so each row is (738 - 12) / 2 = 363 px. The 245 px floor lets the
            // second row extend past the bottom when fewer than 502 px are available.
            int filaH = Math.max(245, (disponible - gap) / 2);
            int y2 = y1 + filaH + gap;
            // Three equal columns separated by two gaps; at 1500 px each is (1500 - 36 - 24) / 3 =
            // 480 px.
            int w = (ancho - m * 2 - gap * 2) / 3;
            int x1 = m;
            int x2 = x1 + w + gap;
            int x3 = x2 + w + gap;

            dibujarPanel(g, x1, y1, w, filaH);
            dibujarTitulo(g, "ACTIVIDAD POR TIPO", x1 + 14, y1 + 23);
            dibujarDona(g, x1 + 10, y1 + 36, w - 20, filaH - 48,
                    new long[] { d.llamadas, d.sms, d.gprs, d.otros },
                    new String[] { "Llamadas", "SMS", "GPRS", "Otros" },
                    new Color[] { AZUL_OSCURO, CELESTE, TURQUESA, GRIS_AZUL });

            dibujarPanel(g, x2, y1, w, filaH);
            dibujarTitulo(g, "ACTIVIDAD POR HORA", x2 + 14, y1 + 23);
            dibujarBarrasHora(g, d.horas, x2 + 14, y1 + 36, w - 28, filaH - 50);

            dibujarPanel(g, x3, y1, w, filaH);
            dibujarTitulo(g, "DISTRIBUCIÓN SEMANAL", x3 + 14, y1 + 23);
            dibujarBarrasDias(g, d.diasSemana, x3 + 14, y1 + 38, w - 28, filaH - 52);

            dibujarPanel(g, x1, y2, w, filaH);
            dibujarTitulo(g, "DIRECCIONALIDAD DE COMUNICACIONES", x1 + 14, y2 + 23);
            dibujarDona(g, x1 + 10, y2 + 36, w - 20, filaH - 48,
                    new long[] { d.salientes, d.entrantes, d.sinDireccion },
                    new String[] { "Como origen", "Como destino", "No determinada" },
                    new Color[] { AZUL_OSCURO, TURQUESA, GRIS_AZUL });

            dibujarPanel(g, x2, y2, w, filaH);
            dibujarTitulo(g, "TOP RELACIONES / CONTACTOS", x2 + 14, y2 + 23);
            dibujarRankingSimple(g, d.relacionesTop, x2 + 14, y2 + 40, w - 28, filaH - 54, AZUL);

            dibujarPanel(g, x3, y2, w, filaH);
            dibujarTitulo(g, "MOVILIDAD · CELDAS · TÉCNICA", x3 + 14, y2 + 23);
            int yy = y2 + 46;
            // The reference is held at 1 or more, so a profile with zero records still has a
            // nonzero scale.
            yy = dibujarMetricaHorizontal(g, x3 + 14, yy, w - 28, "GENERAL", d.general,
                    Math.max(1L, d.registros));
            yy = dibujarMetricaHorizontal(g, x3 + 14, yy, w - 28, "OTRAS FUENTES", d.otras,
                    Math.max(1L, d.registros));
            // Cell changes are measured against their own value, not against the record total.
            yy = dibujarMetricaHorizontal(g, x3 + 14, yy, w - 28, "Cambios de celda", d.cambiosCelda,
                    Math.max(1L, d.cambiosCelda));

            g.setFont(FUENTE_SUBTITULO);
            g.setColor(AZUL_OSCURO);
            g.drawString("TOP CELDAS / UBICACIONES", x3 + 14, yy + 2);

            int pieTecnicoH = 42;
            int rankingY = yy + 12;
            // The ranking gets whatever height remains above the 42 px technical footer, but at
            // least 72 px, and it lists at most 5 cells.
            int rankingH = Math.max(72, (y2 + filaH) - rankingY - pieTecnicoH - 10);
            dibujarRankingSimpleLimitado(g, d.celdasTop, x3 + 14, rankingY, w - 28, rankingH, TURQUESA, 5);

            // The separator sits 5 px above the footer band that holds the technical summary.
            int separadorY = (y2 + filaH) - pieTecnicoH - 5;
            g.setColor(REJILLA);
            g.drawLine(x3 + 14, separadorY, x3 + w - 14, separadorY);

            String detalleTecnico = "Coincidencias: " + d.coincidenciasTemporales + " temporales · "
                    + d.coincidenciasEspaciales + " espaciales. "
                    + "Geografía: " + d.celdas + " celda(s), " + d.localidades + " localidad(es), "
                    + d.provincias + " provincia(s). "
                    + "IMEI " + d.imei + " · IMSI " + d.imsi + " · IP " + d.ip;
            dibujarTextoMultilinea(g, detalleTecnico, x3 + 14, separadorY + 15, w - 28, 2,
                    FUENTE_CHICA, TEXTO_SECUNDARIO);

        } finally {
            // The graphics context is released even if drawing throws.
            g.dispose();
        }

        return new ImageIcon(imagen);
    }

    /**
     * Comparativa entre entidades.
     *
     * Muestra hasta 12 entidades, ordenadas por cantidad de registros.
     */
    private static ImageIcon generarComparativaPerfiles(List<PerfilComparativo> perfiles,
                                                        int anchoSolicitado,
                                                        int altoSolicitado) {
        // With no profiles, no image is produced and null is returned.
        if (perfiles == null || perfiles.isEmpty()) {
            return null;
        }

        // The list is copied so sorting and truncating never reorder or shorten the caller's list.
        List<PerfilComparativo> datos = new ArrayList<>(perfiles);
        // This sorts by records, highest first. List.sort is stable, so ties keep their input
        // order and decide which entities survive the cut at 12.
        datos.sort((a, b) -> Long.compare(b.registros, a.registros));
        if (datos.size() > 12) {
            // The sublist is copied into a new list rather than kept as a view of the full sorted
            // list.
            datos = new ArrayList<>(datos.subList(0, 12));
        }

        int ancho = limitar(anchoSolicitado, 1000, 2200, 1500);
        int alto = limitar(altoSolicitado, 620, 1200, 820);
        BufferedImage imagen = nuevaImagen(ancho, alto);
        Graphics2D g = preparar(imagen);

        try {
            g.setColor(FONDO);
            g.fillRect(0, 0, ancho, alto);

            int m = 18;
            int gap = 12;
            dibujarPanel(g, m, m, ancho - m * 2, alto - m * 2);
            dibujarTitulo(g, "COMPARATIVA DE PERFILES", m + 16, m + 25);
            g.setFont(FUENTE_CHICA);
            g.setColor(TEXTO_SECUNDARIO);
            g.drawString("Hasta 12 entidades con mayor cantidad de registros dentro del resultado calculado.", m + 16,
                    m + 44);

            // Starting at 1 keeps the divisor used for bar widths above zero even when every
            // entity has 0 records.
            long max = 1;
            for (PerfilComparativo d : datos) {
                max = Math.max(max, d.registros);
            }

            int y = m + 68;
            // Each row gets an equal share of the height below the header, but never less than 38
            // px. With height 820 and 12 entities, (820 - 86 - 18 - 16) / 12 = 58 px. When the
            // floor applies, rows that do not fit are dropped by the check in the loop.
            int filaH = Math.max(38, (alto - y - m - 16) / datos.size());
            // The name column is a quarter of the inner width, clamped to 180–320 px. At 1500 px,
            // 1464 / 4 = 366, which is clamped to 320.
            int nombreW = Math.max(180, Math.min(320, (ancho - 2 * m) / 4));
            // The bar track takes the rest after the name column and 330 px for the trailing count
            // and detail, with at least 220 px. At 1500 px that is 1464 - 320 - 330 = 814.
            int barraW = Math.max(220, (ancho - m * 2) - nombreW - 330);

            for (PerfilComparativo d : datos) {
                // Rows that would cross the bottom margin are not drawn, so with a short image
                // only the top-ranked entities appear.
                if (y + filaH > alto - m) {
                    break;
                }
                g.setFont(FUENTE_CHICA);
                g.setColor(TEXTO);
                g.drawString(abreviar(d.entidad, 34), m + 16, y + 13);

                int bx = m + 16 + nombreW;
                // The product is computed in long and divided as double, so large counts do not
                // overflow int. For example, a 814 px track with 50 records against a maximum of
                // 200 gives 203.5, which rounds to 204 px.
                int bw = (int) Math.round((barraW * d.registros) / (double) max);
                g.setColor(REJILLA);
                g.fillRoundRect(bx, y + 3, barraW, 12, 6, 6);
                g.setColor(AZUL_OSCURO);
                // A bar with zero records is still drawn 1 px wide.
                g.fillRoundRect(bx, y + 3, Math.max(1, bw), 12, 6, 6);
                g.setColor(TEXTO_SECUNDARIO);
                g.drawString(String.valueOf(d.registros), bx + barraW + 8, y + 13);

                String detalle = "L " + d.llamadas + " · SMS " + d.sms + " · GPRS " + d.gprs
                        + " · celdas " + d.celdas + " · rel. " + d.relaciones + " · viajes " + d.viajes;
                g.drawString(abreviar(detalle, 55), bx, y + 30);
                y += filaH;
            }
        } finally {
            g.dispose();
        }

        return new ImageIcon(imagen);
    }

    /**
     * Resumen visual simple de ubicaciones y movilidad.
     */

    public static ImageIcon generarResumenEspacial(ResultadoAnalisisBase resultado, int anchoSolicitado, int altoSolicitado) {
        // Returns null when there is no result to summarise.
        if (resultado == null) {
            return null;
        }

        ResumenEspacialVisual datos = new ResumenEspacialVisual();

        for (ResultadoCeldaAnalitica c : resultado.getCeldas()) {
            if (c == null) {
                continue;
            }
            datos.agregarCelda(c.getIdCelda(), c.getLocalidad(), c.getProvincia(), c.getEventos());
        }

        ResultadoMovilidadAnalitica movilidad = resultado.getMovilidad();

        if (movilidad != null) {
            for (ResultadoTransicionMovilidadAnalitica t : movilidad.getTransiciones()) {
                if (t == null) {
                    continue;
                }
                datos.agregarMovilidad(t.getTipoMovilidad(), t.getOcurrencias());
            }

            for (ResultadoViajeAnalitico v : movilidad.getViajes()) {
                if (v == null) {
                    continue;
                }
                datos.agregarViaje(
                        v.getInicio(),
                        v.getFin(),
                        v.getEntidad(),
                        v.getOrigenVisible(),
                        v.getDestinoVisible(),
                        v.getDuracionVisible());
            }
        }

        return generarResumenEspacial(datos, anchoSolicitado, altoSolicitado);
    }

    public static ImageIcon generarResumenEspacial(ResultadoEspacialMovilidadUnificado espacial,
                                                   int anchoSolicitado,
                                                   int altoSolicitado) {
        if (espacial == null) {
            return null;
        }

        ResumenEspacialVisual datos = new ResumenEspacialVisual();

        for (ResultadoCeldaUnificada c : espacial.getCeldas()) {
            if (c == null) {
                continue;
            }
            // Unified cells are weighted by observations, whereas historical cells use events.
            datos.agregarCelda(c.getCelda(), c.getLocalidad(), c.getProvincia(), c.getObservaciones());
        }

        // Only the unified summary sets the total of processed observations.
        datos.totalObservaciones = espacial.getObservacionesEspacialesProcesadas();
        MetricasEspacialesVisualesUnificadas metricas =
                CacheMetricasEspacialesAnalisis.obtenerODerivar(espacial);
        // Without metrics, the cell count falls back to the number of cell rows, and the three
        // mobility counters below become 0.
        datos.cantidadCeldasUbicaciones = metricas == null ? espacial.getCeldas().size()
                : metricas.getCantidadCeldasUbicaciones();
        // Localities and provinces are cleared and refilled only from the cached metrics. When no
        // metrics are available, both stay empty, whatever agregarCelda added for them.
        datos.localidades.clear();
        if (metricas != null) {
            datos.localidades.putAll(metricas.getObservacionesPorLocalidad());
        }
        datos.provincias.clear();
        if (metricas != null) {
            datos.provincias.putAll(metricas.getObservacionesPorProvincia());
        }

        datos.microcambios = metricas == null ? 0L : metricas.getMicrocambiosMovilidad();
        datos.desplazamientosLocales =
                metricas == null ? 0L : metricas.getDesplazamientosLocalesMovilidad();
        datos.desplazamientosRelevantes =
                metricas == null ? 0L : metricas.getDesplazamientosRelevantesMovilidad();

        for (ResultadoViajeUnificado v : espacial.getViajes()) {
            if (v == null) {
                continue;
            }
            datos.agregarViaje(
                    v.getInicio(),
                    v.getFin(),
                    v.getEntidad(),
                    v.getOrigen(),
                    v.getDestino(),
                    v.getDuracionVisible());
        }
        // Without metrics, the count of relevant trips falls back to the number of trip rows.
        datos.cantidadViajesRelevantes = metricas == null ? espacial.getViajes().size()
                : metricas.getCantidadViajesRelevantes();

        return generarResumenEspacial(datos, anchoSolicitado, altoSolicitado);
    }

}
