/*
 * Converts cell-event records into a KML document of sector-shaped coverage polygons grouped into
 * nested folders. The main method first builds a subscriber colour map and a name map from every
 * context. It then turns each context into a Placemark string and appends it to a temporary spool
 * file owned by its target folder. Once all placemarks are spooled, it writes the document header
 * and optional legend, then walks the folder tree, copying each folder's spooled text into the
 * destination. Cancellation is polled throughout and aborts with a CancellationException, and
 * temporary files are deleted in finally blocks.
 */
package Renvatix;

import Herramientas.NormalizadorFechaHora;

import Modelo.ContextoEventoKMZ;
import Modelo.EventoCelda;

import Servicios.MonitorExportacionCentral;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

public class GeneradorKML {

    /**
     * Mean Earth radius in kilometres, used to turn a distance into the angular distance that
     * calcularDestino needs.
     */
    private static final double RADIO_TIERRA_KM = 6371.0088;
    /**
     * Colour given to events with no subscriber in the per-subscriber colour modes; the legend
     * labels it "Gris".
     */
    private static final String COLOR_SIN_ASIGNAR = "80808080";

    /**
     * Wraps each raw event with ContextoEventoKMZ.sinContexto and delegates to the contextual
     * variant, so the output comes from the same path; a null list becomes an empty list.
     */
    public String generarKML(List<EventoCelda> eventos, ConfiguracionExportacionKMZ config, ResultadoExportacionKMZ resultado) {
        List<ContextoEventoKMZ> contextos = new ArrayList<>();
        if (eventos != null) {
            for (EventoCelda evento : eventos) {
                contextos.add(ContextoEventoKMZ.sinContexto(evento));
            }
        }
        return generarKMLContextual(contextos, config, resultado);
    }

    /**
     * Builds the whole KML in memory and returns it as a string. It creates a temporary work
     * folder, so the streaming method does not create one of its own, and always deletes that
     * folder afterwards. An IOException is wrapped in IllegalStateException, while a
     * CancellationException passes through unchanged.
     */
    public String generarKMLContextual(List<ContextoEventoKMZ> contextos, ConfiguracionExportacionKMZ config, ResultadoExportacionKMZ resultado) {
        StringWriter writer = new StringWriter();
        File carpetaTrabajo = null;
        try {
            carpetaTrabajo = Files.createTempDirectory("beldelor_kml_legacy_").toFile();
            escribirKMLContextual(contextos, config, resultado, writer, carpetaTrabajo);
            return writer.toString();
        } catch (IOException ex) {
            throw new IllegalStateException("No se pudo generar el KML contextual.", ex);
        } finally {
            eliminarRecursivo(carpetaTrabajo);
        }
    }

    /**
     * Streaming entry point. The destination Writer is required; a null config, result or list is
     * replaced by a default config, a fresh result or an empty list. When carpetaTrabajo is null,
     * a temporary base folder is created here and deleted in the finally block; a folder supplied
     * by the caller is left in place, and only the spool subfolder created inside it is removed.
     */
    public void escribirKMLContextual(List<ContextoEventoKMZ> contextos,
                                      ConfiguracionExportacionKMZ config,
                                      ResultadoExportacionKMZ resultado,
                                      Writer destino,
                                      File carpetaTrabajo) throws IOException {
        if (destino == null) {
            throw new IllegalArgumentException("El Writer de destino es nulo.");
        }

        ConfiguracionExportacionKMZ configuracion = config == null ? ConfiguracionExportacionKMZ.crearPorDefecto("BELDELOR") : config;
        ResultadoExportacionKMZ salida = resultado == null ? new ResultadoExportacionKMZ() : resultado;
        List<ContextoEventoKMZ> datos = contextos == null ? Collections.<ContextoEventoKMZ>emptyList() : contextos;

        // Both maps are built from the full list before any placemark is generated, so a
        // subscriber's colour depends on the whole set of subscribers and not on the position of
        // its first event.
        Map<String, String> coloresAbonados = construirPaletaAbonados(datos, configuracion);
        Map<String, String> nombresAbonados = construirNombresAbonados(datos);
        File base = carpetaTrabajo;
        boolean eliminarBase = false;
        if (base == null) {
            base = Files.createTempDirectory("beldelor_kml_stream_").toFile();
            eliminarBase = true;
        }

        RepositorioContenidoKML repositorio = null;
        try {
            repositorio = new RepositorioContenidoKML(base);
            CarpetaKML raiz = new CarpetaKML("RAIZ");
            // Nulls are still counted in the total, so the progress bar reaches the total even
            // when some entries are skipped.
            long totalContextos = datos.size();
            long procesadosContextos = 0;
            MonitorExportacionCentral.actualizar(
                    0,
                    totalContextos,
                    "Generando estructura KML...",
                    "Preparando los elementos cartográficos."
            );

            for (ContextoEventoKMZ contexto : datos) {
                verificarCancelacion();
                procesadosContextos++;
                // A null context is counted as omitted here because generarPlacemark would
                // otherwise report it with a different message.
                if (contexto == null) {
                    salida.incrementarOmitidos();
                    salida.agregarError("Contexto de exportación nulo omitido.");
                    continue;
                }

                EventoCelda evento = contexto.getEvento();
                // Events without a start text get an empty string, so parsearFecha can return null
                // and the event lands in a "Sin fecha" folder when time grouping is on.
                LocalDateTime fecha = parsearFecha(evento == null ? "" : evento.getInicio());
                String color = obtenerColor(contexto, configuracion, coloresAbonados);
                String placemark = generarPlacemark(contexto, configuracion, salida, color);
                // generarPlacemark returns an empty string for every rejected event, and it has
                // already recorded the omission and error in the result.
                if (placemark.isEmpty()) {
                    // Un evento inválido se descarta antes de crear carpetas, para no dejar
                    // carpetas vacías como “Sin fecha”.
                    continue;
                }

                CarpetaKML destinoPlacemark;
                ConfiguracionExportacionKMZ.EstructuraKMZ estructura = configuracion.getEstructuraKMZ();
                // The structure decides the nesting order. ABONADO_TEMPORAL puts date folders
                // inside each subscriber, TEMPORAL_ABONADO puts subscribers inside date folders,
                // and any other structure places the placemark directly under the root.
                switch (estructura) {
                    case ABONADO:
                        destinoPlacemark = obtenerCarpetaAbonado(raiz, contexto);
                        break;
                    case ABONADO_TEMPORAL:
                        destinoPlacemark = obtenerCarpetaAbonado(raiz, contexto);
                        destinoPlacemark = aplicarCarpetasTemporales(destinoPlacemark, fecha, configuracion);
                        break;
                    case TEMPORAL_ABONADO:
                        destinoPlacemark = aplicarCarpetasTemporales(raiz, fecha, configuracion);
                        destinoPlacemark = obtenerCarpetaAbonado(destinoPlacemark, contexto);
                        break;
                    case TEMPORAL:
                        destinoPlacemark = aplicarCarpetasTemporales(raiz, fecha, configuracion);
                        break;
                    default:
                        destinoPlacemark = raiz;
                        break;
                }

                // The placemark is appended to the chosen folder's spool file rather than kept in
                // memory; the folder itself stays in the in-memory tree.
                repositorio.escribir(destinoPlacemark, placemark);
                // Progress is reported every 2000 contexts and once more on the last one, which
                // keeps monitor updates infrequent on large inputs.
                if (procesadosContextos % 2000 == 0 || procesadosContextos == totalContextos) {
                    MonitorExportacionCentral.actualizar(
                            procesadosContextos,
                            totalContextos,
                            "Generando estructura KML...",
                            "Contextos procesados: " + procesadosContextos + " / " + totalContextos
                    );
                }
            }

            verificarCancelacion();
            // All spool writers must be closed before assembly so their buffered content is on
            // disk when it is copied into the destination.
            repositorio.cerrarEscritores();

            MonitorExportacionCentral.actualizarIndeterminado(
                    "Ensamblando KML...",
                    "Escribiendo la estructura histórica y sus carpetas."
            );
            destino.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            destino.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
            destino.write("<Document>\n");
            destino.write("<name>");
            destino.write(escapar(configuracion.getNombreDocumento()));
            destino.write("</name>\n");
            destino.write("<visibility>0</visibility>\n");
            destino.write("<open>0</open>\n");

            // The legend is written only when there is data, colours are assigned per subscriber
            // (POR_ABONADO or PERSONALIZADO) and the configuration asks for it.
            if (!datos.isEmpty()
                    && (configuracion.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.POR_ABONADO
                    || configuracion.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO)
                    && configuracion.isIncluirLeyendaAbonados()) {
                StringBuilder leyenda = new StringBuilder();
                generarLeyendaAbonados(leyenda, coloresAbonados, nombresAbonados, configuracion);
                destino.write(leyenda.toString());
            }

            // Only top-level folders are walked here; escribirCarpeta recurses into their
            // children.
            for (CarpetaKML carpeta : raiz.getSubcarpetas().values()) {
                verificarCancelacion();
                escribirCarpeta(destino, carpeta, repositorio);
            }

            verificarCancelacion();
            // Placemarks stored directly on the root, which happens with the default structure,
            // are written after all folders, just before the closing tags.
            repositorio.copiarContenido(raiz, destino);

            verificarCancelacion();
            destino.write("</Document>\n");
            destino.write("</kml>\n");
            destino.flush();
        } finally {
            if (repositorio != null) {
                repositorio.close();
            }
            if (eliminarBase) {
                eliminarRecursivo(base);
            }
        }
    }

    /**
     * Appends the enabled date levels in fixed order: year, two-digit month, two-digit day, then
     * hour with an " hs" suffix. For example, month 3, day 5 and hour 14 with all levels on
     * produce the nested folders "03", "05" and "14 hs" under the year. Without any temporal
     * grouping, the starting folder is returned unchanged.
     */
    private CarpetaKML aplicarCarpetasTemporales(CarpetaKML inicial,
                                                 LocalDateTime fecha,
                                                 ConfiguracionExportacionKMZ config) {
        if (!config.tieneAgrupacionTemporal()) {
            return inicial;
        }
        // A missing or unparseable date sends the event to a single "Sin fecha" folder at this
        // level instead of any date levels.
        if (fecha == null) {
            return inicial.obtenerOCrear("Sin fecha");
        }

        CarpetaKML carpeta = inicial;
        if (config.isAgruparPorAnio()) {
            carpeta = carpeta.obtenerOCrear(String.valueOf(fecha.getYear()));
        }
        if (config.isAgruparPorMes()) {
            carpeta = carpeta.obtenerOCrear(String.format("%02d", fecha.getMonthValue()));
        }
        if (config.isAgruparPorDia()) {
            carpeta = carpeta.obtenerOCrear(String.format("%02d", fecha.getDayOfMonth()));
        }
        if (config.isAgruparPorHora()) {
            carpeta = carpeta.obtenerOCrear(String.format("%02d hs", fecha.getHour()));
        }
        return carpeta;
    }

    /**
     * Returns the child folder named after the subscriber description, creating it on first use; a
     * blank description becomes "Sin nombre" inside CarpetaKML.
     */
    private CarpetaKML obtenerCarpetaAbonado(CarpetaKML padre, ContextoEventoKMZ contexto) {
        String nombre = contexto == null ? "SIN ASIGNAR" : contexto.getDescripcionAbonado();
        return padre.obtenerOCrear(nombre);
    }

    /**
     * Writes one Folder element recursively: first every subfolder in insertion order, then this
     * folder's own spooled placemarks, so child folders always appear before sibling placemarks.
     */
    private void escribirCarpeta(Writer destino,
                                 CarpetaKML carpeta,
                                 RepositorioContenidoKML repositorio) throws IOException {
        if (carpeta == null) {
            return;
        }

        destino.write("<Folder>\n");
        destino.write("<name>");
        destino.write(escapar(carpeta.getNombre()));
        destino.write("</name>\n");
        destino.write("<visibility>0</visibility>\n");
        destino.write("<open>0</open>\n");

        for (CarpetaKML subcarpeta : carpeta.getSubcarpetas().values()) {
            verificarCancelacion();
            escribirCarpeta(destino, subcarpeta, repositorio);
        }

        verificarCancelacion();
        repositorio.copiarContenido(carpeta, destino);

        destino.write("</Folder>\n");
    }

    /**
     * Validates one event and renders it as a Placemark string, or returns an empty string after
     * recording the reason in resultado. The checks run in this order: null event, coordinates and
     * radius, azimuth, latitude and longitude range, then azimuth range. The aperture never causes
     * a rejection because invalid values fall back to the configured default. Only a successful
     * render increments the exported count.
     */
    private String generarPlacemark(ContextoEventoKMZ contexto,
                                    ConfiguracionExportacionKMZ config,
                                    ResultadoExportacionKMZ resultado,
                                    String color) {
        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        if (evento == null) {
            resultado.incrementarOmitidos();
            resultado.agregarError("Registro nulo omitido.");
            return "";
        }

        // The order and cell id are trimmed and made non-null here, so error messages and the
        // label builder can test them with isEmpty.
        String orden = safe(evento.getOrden() == null ? "" : evento.getOrden().toString());
        String idCelda = safe(evento.getIdCelda());

        double latitud;
        double longitud;
        double radio;
        try {
            latitud = parseDouble(evento.getLatitud());
            longitud = parseDouble(evento.getLongitud());
            radio = parseDouble(evento.getRadioCobertura());
        } catch (Exception ex) {
            resultado.incrementarOmitidos();
            resultado.agregarError("Ord. " + orden + " / Celda " + idCelda + ": coordenadas o radio de cobertura inválidos.");
            return "";
        }

        // The azimuth has no default; a missing or non-numeric value rejects the event so no
        // orientation is invented.
        double azimut;
        try {
            azimut = parseDouble(evento.getAzimut());
        } catch (Exception ex) {
            resultado.incrementarOmitidos();
            resultado.agregarError("Ord. " + orden + " / Celda " + idCelda
                    + ": azimut no informado o no numérico. No se asignó automáticamente una orientación.");
            return "";
        }

        // Tracks whether the aperture came from configuration, which is reported in ExtendedData
        // as APERTURA_ORIGEN.
        boolean aperturaPredeterminada = false;
        double apertura;
        try {
            apertura = parseDouble(evento.getApertura());
        } catch (Exception ex) {
            apertura = config.getAperturaPorDefecto();
            aperturaPredeterminada = true;
        }

        if (latitud < -90 || latitud > 90 || longitud < -180 || longitud > 180) {
            resultado.incrementarOmitidos();
            resultado.agregarError("Ord. " + orden + " / Celda " + idCelda + ": latitud/longitud fuera de rango.");
            return "";
        }

        // A zero or negative radius is clamped to 0.001 before unit conversion. In metre mode it
        // then becomes 0.000001 km, and a valid value of 1500 becomes 1.5 km.
        if (radio <= 0) {
            radio = 0.001;
        }
        if (!config.isRadioEnKilometros()) {
            radio = radio / 1000.0;
        }
        // An aperture outside 10 to 360 degrees, such as 5 or 400, is replaced by the configured
        // default and flagged as predetermined.
        if (apertura < 10 || apertura > 360) {
            apertura = config.getAperturaPorDefecto();
            aperturaPredeterminada = true;
        }
        if (azimut < 0 || azimut > 360) {
            resultado.incrementarOmitidos();
            resultado.agregarError("Ord. " + orden + " / Celda " + idCelda
                    + ": azimut fuera de rango. No se sustituyó automáticamente por 0°.");
            return "";
        }

        String coordenadasPoligono = generarCoordenadasPoligono(
                latitud,
                longitud,
                azimut,
                radio,
                apertura,
                config.obtenerPasoGrados()
        );

        // The azimuth endpoint is computed only when the line is shown; puntoAzimut stays null
        // otherwise and is read only under the same flag.
        boolean mostrarLineaAzimut = ContextoRepresentacionKMZ.isMostrarLineaAzimut();
        double[] puntoAzimut = mostrarLineaAzimut
                ? calcularDestino(latitud, longitud, radio, normalizarGrados(azimut))
                : null;
        String nombre = construirNombrePlacemark(contexto, config, orden, idCelda);

        StringBuilder sb = new StringBuilder();
        sb.append("<Placemark>\n");
        sb.append("<name>").append(escapar(nombre)).append("</name>\n");
        sb.append("<visibility>0</visibility>\n");
        sb.append("<open>0</open>\n");
        sb.append("<Style>\n");
        sb.append("<IconStyle><scale>1.1</scale>")
                .append("<Icon><href>ANTENA.png</href></Icon></IconStyle>\n");
        sb.append("<LineStyle><color>ff000000</color><width>1</width></LineStyle>\n");
        sb.append("<PolyStyle><color>").append(config.aplicarOpacidadPoligono(color)).append("</color></PolyStyle>\n");
        sb.append("</Style>\n");

        if (config.isIncluirExtendedData()) {
            sb.append(generarExtendedData(contexto, azimut, radio, apertura, aperturaPredeterminada, mostrarLineaAzimut));
        }

        sb.append("<MultiGeometry>\n");
        // KML coordinates are written as longitude, latitude, altitude, which is why the longitude
        // comes first here and index 1 of each computed point is written before index 0.
        sb.append("<Point><coordinates>")
                .append(formato(longitud)).append(',').append(formato(latitud))
                .append(",0</coordinates></Point>\n");

        if (mostrarLineaAzimut) {
            // The azimuth line runs from the site to the point one radius away along the azimuth,
            // clamped to the ground.
            sb.append("<LineString><tessellate>1</tessellate>")
                    .append("<altitudeMode>clampToGround</altitudeMode>")
                    .append("<coordinates>")
                    .append(formato(longitud)).append(',').append(formato(latitud)).append(",0 ")
                    .append(formato(puntoAzimut[1])).append(',').append(formato(puntoAzimut[0])).append(",0")
                    .append("</coordinates></LineString>\n");
        }
        sb.append("<Polygon><outerBoundaryIs><LinearRing><coordinates>\n")
                .append(coordenadasPoligono)
                .append("</coordinates></LinearRing></outerBoundaryIs></Polygon>\n");
        sb.append("</MultiGeometry>\n");
        sb.append("</Placemark>\n");

        resultado.incrementarExportados();
        return sb.toString();
    }

    /**
     * Joins the enabled label parts with " - ". For example, with order and cell enabled, order 12
     * and cell "A1" give "Ord. 12 - A1". When no part applies, it falls back to the cell id, then
     * "Ord. " plus the order, then a fixed generic name.
     */
    private String construirNombrePlacemark(ContextoEventoKMZ contexto,
                                            ConfiguracionExportacionKMZ config,
                                            String orden,
                                            String idCelda) {
        List<String> partes = new ArrayList<>();
        EventoCelda evento = contexto == null ? null : contexto.getEvento();

        if (config.isEtiquetaMostrarOrden() && !orden.isEmpty()) {
            partes.add("Ord. " + orden);
        }
        if (config.isEtiquetaMostrarAbonado() && contexto != null) {
            String abonadoEtiqueta;
            // A context with its own subscriber, or marked unassigned, uses its description;
            // otherwise the related subscribers are joined with " / ", and without any of these it
            // shows "SIN ASIGNAR".
            if (contexto.tieneAbonado() || contexto.isSinAsignar()) {
                abonadoEtiqueta = contexto.getDescripcionAbonado();
            } else if (!contexto.getAbonadosRelacionados().isEmpty()) {
                abonadoEtiqueta = String.join(" / ", contexto.getAbonadosRelacionados());
            } else {
                abonadoEtiqueta = "SIN ASIGNAR";
            }
            if (!abonadoEtiqueta.trim().isEmpty()) {
                partes.add(abonadoEtiqueta);
            }
        }
        if (config.isEtiquetaMostrarCelda() && !idCelda.isEmpty()) {
            partes.add(idCelda);
        }
        if (config.isEtiquetaMostrarFechaHora() && evento != null) {
            String fechaHora = safe(evento.getInicio());
            if (!fechaHora.isEmpty()) {
                partes.add(fechaHora);
            }
        }

        if (partes.isEmpty()) {
            if (!idCelda.isEmpty()) {
                return idCelda;
            }
            if (!orden.isEmpty()) {
                return "Ord. " + orden;
            }
            return "Evento BELDELOR";
        }
        return String.join(" - ", partes);
    }

    /**
     * Builds the ExtendedData block. The context is non-null here because generarPlacemark returns
     * early for a null event. The azimuth, radius and aperture recorded are the validated values,
     * so RADIO is already in kilometres and APERTURA may be the default.
     */
    private String generarExtendedData(ContextoEventoKMZ contexto,
                                       double azimut,
                                       double radio,
                                       double apertura,
                                       boolean aperturaPredeterminada,
                                       boolean mostrarLineaAzimut) {
        EventoCelda evento = contexto.getEvento();
        StringBuilder sb = new StringBuilder();
        sb.append("<ExtendedData>\n");
        agregarData(sb, "ORDEN", evento.getOrden() == null ? "" : evento.getOrden().toString());
        agregarData(sb, "ID_CELDA", evento.getIdCelda());
        agregarData(sb, "CALLE", evento.getCalle());
        agregarData(sb, "NRO", evento.getNro());
        agregarData(sb, "LOCALIDAD", evento.getLocalidad());
        agregarData(sb, "PROVINCIA", evento.getProvincia());
        agregarData(sb, "LATITUD", evento.getLatitud());
        agregarData(sb, "LONGITUD", evento.getLongitud());
        agregarData(sb, "AZIMUT", String.valueOf(azimut));
        agregarData(sb, "LINEA_AZIMUT", mostrarLineaAzimut
                ? "INCLUIDA · Orientación visual; su longitud reutiliza el radio gráfico y no representa alcance real."
                : "NO_INCLUIDA_POR_CONFIGURACION");
        agregarData(sb, "RADIO", String.valueOf(radio));
        agregarData(sb, "APERTURA", String.valueOf(apertura));
        agregarData(sb, "APERTURA_ORIGEN", aperturaPredeterminada ? "VALOR_TECNICO_PREDETERMINADO" : "DATO_EVENTO");
        agregarData(sb, "EMPRESA", evento.getEmpresa());
        agregarData(sb, "EXPEDIENTE", evento.getExpediente());
        agregarData(sb, "ORIGEN", evento.getOrigen());
        agregarData(sb, "DESTINO_TIPO", evento.getDestino());
        agregarData(sb, "INICIO", evento.getInicio());
        agregarData(sb, "FIN_DURACION", evento.getFin());
        agregarData(sb, "ABONADO", contexto.isSinAsignar() ? "SIN ASIGNAR" : contexto.getNumeroAbonado());
        agregarData(sb, "ALIAS_ABONADO", contexto.getAliasAbonado());
        agregarData(sb, "CONTEXTO_ABONADO", contexto.getDescripcionAbonado());
        agregarData(sb, "ABONADOS_RELACIONADOS", String.join(" | ", contexto.getAbonadosRelacionados()));
        sb.append("</ExtendedData>\n");
        return sb.toString();
    }

    /**
     * Writes one Data element; both name and value pass through escapar, so a null value becomes
     * an empty value element.
     */
    private void agregarData(StringBuilder sb, String nombre, String valor) {
        sb.append("<Data name=\"").append(escapar(nombre)).append("\">")
                .append("<value>").append(escapar(valor)).append("</value></Data>\n");
    }

    /**
     * Picks the polygon colour. FIJO returns the configured fixed colour. The per-subscriber modes
     * return the grey unassigned colour or the subscriber's palette entry, falling back to the
     * first palette colour for an unknown key. Every other mode colours by radius in kilometres.
     */
    private String obtenerColor(ContextoEventoKMZ contexto,
                                ConfiguracionExportacionKMZ config,
                                Map<String, String> coloresAbonados) {
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.FIJO) {
            return config.getColorFijoKml();
        }
        if (config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.POR_ABONADO
                || config.getModoColorKMZ() == ConfiguracionExportacionKMZ.ModoColorKMZ.PERSONALIZADO) {
            if (contexto == null || contexto.isSinAsignar() || !contexto.tieneAbonado()) {
                return COLOR_SIN_ASIGNAR;
            }
            return coloresAbonados.getOrDefault(
                    contexto.getClaveColor(),
                    ConfiguracionExportacionKMZ.obtenerPaletaColoresAbonados().get(0).getColorKml()
            );
        }

        EventoCelda evento = contexto == null ? null : contexto.getEvento();
        double radio = 0.001;
        try {
            // When the radius cannot be parsed, radio keeps its initial 0.001 and the colour for
            // the smallest radius is used; the conversion below is skipped because the exception
            // is thrown first.
            radio = parseDouble(evento == null ? "" : evento.getRadioCobertura());
            if (!config.isRadioEnKilometros()) {
                radio = radio / 1000.0;
            }
        } catch (Exception ignored) {
            // Se usa color por radio con valor mínimo cuando el dato no es válido.
        }
        return config.obtenerColorParaRadio(radio);
    }

    /**
     * Collects the distinct colour keys of contexts that have a subscriber, sorts them
     * case-insensitively and assigns palette colours cyclically by sorted index. For example, keys
     * "b", "A" and "c" sort to A, b, c; with a two-colour palette, A and c share colour 0. A
     * custom colour replaces the palette entry but still uses up that index.
     */
    private Map<String, String> construirPaletaAbonados(List<ContextoEventoKMZ> contextos,
                                                        ConfiguracionExportacionKMZ config) {
        Set<String> claves = new LinkedHashSet<>();
        for (ContextoEventoKMZ contexto : contextos) {
            if (contexto != null && contexto.tieneAbonado()) {
                claves.add(contexto.getClaveColor());
            }
        }

        List<String> ordenadas = new ArrayList<>(claves);
        Collections.sort(ordenadas, String.CASE_INSENSITIVE_ORDER);
        Map<String, String> resultado = new LinkedHashMap<>();
        List<ConfiguracionExportacionKMZ.ColorAbonadoKMZ> paleta = ConfiguracionExportacionKMZ.obtenerPaletaColoresAbonados();
        for (int i = 0; i < ordenadas.size(); i++) {
            String clave = ordenadas.get(i);
            String personalizado = config == null ? null : config.obtenerColorPersonalizadoAbonado(clave);
            if (personalizado != null && !personalizado.trim().isEmpty()) {
                resultado.put(clave, personalizado);
            } else {
                resultado.put(clave, paleta.get(i % paleta.size()).getColorKml());
            }
        }
        return resultado;
    }

    /**
     * Maps each colour key to the first description seen for it (putIfAbsent keeps the earliest).
     * Every unassigned context is collapsed into one "SIN_ASIGNAR" entry, added last, which the
     * legend recognises by that key.
     */
    private Map<String, String> construirNombresAbonados(List<ContextoEventoKMZ> contextos) {
        Map<String, String> resultado = new LinkedHashMap<>();
        boolean haySinAsignar = false;
        for (ContextoEventoKMZ contexto : contextos) {
            if (contexto == null) {
                continue;
            }
            if (contexto.isSinAsignar() || !contexto.tieneAbonado()) {
                haySinAsignar = true;
            } else {
                resultado.putIfAbsent(contexto.getClaveColor(), contexto.getDescripcionAbonado());
            }
        }
        if (haySinAsignar) {
            resultado.put("SIN_ASIGNAR", "SIN ASIGNAR");
        }
        return resultado;
    }

    /**
     * Writes the legend folder with one icon Placemark per subscriber, sorted case-insensitively
     * by display name. The unassigned entry is always grey and named "Gris". Other entries use a
     * custom colour name when one is configured, or else the name derived from their KML colour.
     */
    private void generarLeyendaAbonados(StringBuilder sb,
                                        Map<String, String> colores,
                                        Map<String, String> nombres,
                                        ConfiguracionExportacionKMZ config) {
        if (nombres.isEmpty()) {
            return;
        }
        List<Map.Entry<String, String>> entradas = new ArrayList<>(nombres.entrySet());
        Collections.sort(entradas, Comparator.comparing(Map.Entry::getValue, String.CASE_INSENSITIVE_ORDER));

        sb.append("<Folder>\n")
                .append("<name>REFERENCIAS - COLORES POR ABONADO</name>\n")
                .append("<visibility>0</visibility><open>0</open>\n");
        for (Map.Entry<String, String> entrada : entradas) {
            String color = "SIN_ASIGNAR".equals(entrada.getKey())
                    ? COLOR_SIN_ASIGNAR
                    : colores.getOrDefault(entrada.getKey(), COLOR_SIN_ASIGNAR);
            String nombreColor;
            if ("SIN_ASIGNAR".equals(entrada.getKey())) {
                nombreColor = "Gris";
            } else {
                String personalizado = config == null ? null : config.obtenerNombreColorPersonalizadoAbonado(entrada.getKey());
                nombreColor = personalizado != null && !personalizado.trim().isEmpty()
                        ? personalizado
                        : ConfiguracionExportacionKMZ.obtenerNombreColorKml(color);
            }
            sb.append("<Placemark><name>")
                    .append(escapar(nombreColor + " - " + entrada.getValue()))
                    .append("</name><visibility>0</visibility>")
                    .append("<Style><IconStyle><color>").append(color)
                    .append("</color><scale>0.8</scale>")
                    .append("<Icon><href>ANTENA.png</href></Icon>")
                    .append("</IconStyle></Style>")
                    .append("<description>Abonado: ").append(escapar(entrada.getValue()))
                    .append(". Color: ").append(escapar(nombreColor)).append(".</description></Placemark>\n");
        }
        sb.append("</Folder>\n");
    }

    /**
     * Builds the closed ring of a circular sector: the centre, arc points from azimut minus half
     * the aperture to azimut plus half, then the centre again. With azimuth 90, aperture 60 and
     * step 5, the arc runs 60, 65 … 120, giving 13 points. With step 7 it stops at 116, and
     * because 60 % 7 is 4, the exact 120° edge is appended.
     */
    private String generarCoordenadasPoligono(double latitud,
                                              double longitud,
                                              double azimut,
                                              double radioKm,
                                              double apertura,
                                              int pasoGrados) {
        StringBuilder sb = new StringBuilder();
        double inicio = azimut - (apertura / 2.0);
        double fin = azimut + (apertura / 2.0);

        sb.append(formato(longitud)).append(',').append(formato(latitud)).append(",0\n");
        // Angles are normalised only when passed to calcularDestino, so a sector crossing north,
        // such as 350 to 10, still iterates upward through the continuous range.
        for (double angulo = inicio; angulo <= fin; angulo += pasoGrados) {
            double[] punto = calcularDestino(latitud, longitud, radioKm, normalizarGrados(angulo));
            sb.append(formato(punto[1])).append(',').append(formato(punto[0])).append(",0\n");
        }
        if ((fin - inicio) % pasoGrados != 0) {
            double[] puntoFinal = calcularDestino(latitud, longitud, radioKm, normalizarGrados(fin));
            sb.append(formato(puntoFinal[1])).append(',').append(formato(puntoFinal[0])).append(",0\n");
        }
        sb.append(formato(longitud)).append(',').append(formato(latitud)).append(",0\n");
        return sb.toString();
    }

    /**
     * Computes the point reached from a start position along a great circle for the given distance
     * and bearing, returning {latitude, longitude} in degrees. For 1 km, the angular distance d is
     * 1 / 6371.0088, or about 0.000157 radians.
     */
    private double[] calcularDestino(double latitud, double longitud, double distanciaKm, double rumboGrados) {
        double lat1 = Math.toRadians(latitud);
        double lon1 = Math.toRadians(longitud);
        double brng = Math.toRadians(rumboGrados);
        double d = distanciaKm / RADIO_TIERRA_KM;

        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
                + Math.cos(lat1) * Math.sin(d) * Math.cos(brng));
        double lon2 = lon1 + Math.atan2(Math.sin(brng) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        // Wraps the longitude into the range −π to π so that sectors crossing the antimeridian
        // still produce valid longitudes.
        lon2 = (lon2 + 3 * Math.PI) % (2 * Math.PI) - Math.PI;
        return new double[]{Math.toDegrees(lat2), Math.toDegrees(lon2)};
    }

    /**
     * Maps any angle into 0 up to 360, because Java's % keeps the sign: −30 becomes 330 and 370
     * becomes 10.
     */
    private double normalizarGrados(double grados) {
        double r = grados % 360.0;
        return r < 0 ? r + 360.0 : r;
    }

    private LocalDateTime parsearFecha(String texto) {
        return NormalizadorFechaHora.intentarParsear(texto);
    }

    /**
     * Accepts a comma decimal separator, so "12,5" parses as 12.5. Null or blank input throws
     * NumberFormatException, which callers treat as missing data.
     */
    private double parseDouble(String valor) {
        if (valor == null) {
            throw new NumberFormatException("Valor nulo");
        }
        String limpio = valor.trim().replace(",", ".");
        if (limpio.isEmpty()) {
            throw new NumberFormatException("Valor vacío");
        }
        return Double.parseDouble(limpio);
    }

    private String formato(double valor) {
        // Locale.US guarantees a dot decimal separator, which KML needs since commas separate
        // coordinate components; eight decimals give sub-millimetre precision in degrees.
        return String.format(Locale.US, "%.8f", valor);
    }

    private String escapar(String texto) {
        if (texto == null) {
            return "";
        }
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped a second time.
        return texto.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * In-memory folder tree node. Children are kept in a LinkedHashMap, so folders are written in
     * the order they were first created.
     */
    private static final class CarpetaKML {
        private final String nombre;
        private final Map<String, CarpetaKML> subcarpetas;

        private CarpetaKML(String nombre) {
            // Names are trimmed, and a null or blank name becomes "Sin nombre", matching the key
            // normalisation in obtenerOCrear.
            this.nombre = nombre == null || nombre.trim().isEmpty() ? "Sin nombre" : nombre.trim();
            this.subcarpetas = new LinkedHashMap<>();
        }

        private String getNombre() {
            return nombre;
        }

        private Map<String, CarpetaKML> getSubcarpetas() {
            return subcarpetas;
        }

        private CarpetaKML obtenerOCrear(String nombreCarpeta) {
            String clave = nombreCarpeta == null || nombreCarpeta.trim().isEmpty()
                    ? "Sin nombre"
                    : nombreCarpeta.trim();
            // computeIfAbsent returns the existing child for a repeated name, so events with the
            // same subscriber or date share one folder.
            return subcarpetas.computeIfAbsent(clave, CarpetaKML::new);
        }
    }

    /**
     * Guarda el contenido de cada carpeta KML en archivos temporales, fuera del
     * Heap Java, para ensamblarlo después. Los archivos se eliminan al cerrar.
     */
    private static final class RepositorioContenidoKML implements AutoCloseable {

        /**
         * Maximum number of spool files open for writing at once; beyond this, the least recently
         * used writer is closed.
         */
        private static final int MAX_ESCRITORES_ABIERTOS = 32;
        private final File directorio;
        /**
         * Keyed by object identity, so two folders with the same name under different parents get
         * separate spool files.
         */
        private final Map<CarpetaKML, File> archivosPorCarpeta;
        private final LinkedHashMap<File, BufferedWriter> escritores;
        private long secuencia;

        private RepositorioContenidoKML(File carpetaTrabajo) throws IOException {
            this.directorio = new File(carpetaTrabajo, "spool_kml_" + System.nanoTime());
            if (!directorio.exists() && !directorio.mkdirs()) {
                throw new IOException("No se pudo preparar el archivo temporal necesario para generar el mapa KML.");
            }
            this.archivosPorCarpeta = new IdentityHashMap<>();
            // The true flag makes the map access-ordered: every get moves the entry to the end, so
            // iteration starts at the least recently used writer.
            this.escritores = new LinkedHashMap<>(16, 0.75f, true);
            this.secuencia = 0;
        }

        /**
         * Appends text to the folder's spool file. A writer that was evicted earlier is reopened
         * in APPEND mode, so earlier content is kept. Null or empty content is ignored.
         */
        private void escribir(CarpetaKML carpeta, String contenido) throws IOException {
            if (carpeta == null || contenido == null || contenido.isEmpty()) {
                return;
            }

            File archivo = archivoPara(carpeta);
            BufferedWriter writer = escritores.get(archivo);
            if (writer == null) {
                liberarEscritorSiCorresponde();
                writer = Files.newBufferedWriter(
                        archivo.toPath(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND
                );
                escritores.put(archivo, writer);
            }
            writer.write(contenido);
        }

        /**
         * Assigns each folder a sequentially numbered spool file on first use, such as
         * contenido_00000001.kmlpart; the file is created only when the first write opens it.
         */
        private File archivoPara(CarpetaKML carpeta) {
            File existente = archivosPorCarpeta.get(carpeta);
            if (existente != null) {
                return existente;
            }
            File nuevo = new File(
                    directorio,
                    String.format(Locale.ROOT, "contenido_%08d.kmlpart", ++secuencia)
            );
            archivosPorCarpeta.put(carpeta, nuevo);
            return nuevo;
        }

        /**
         * Closes and removes the least recently used writer once the limit is reached, making room
         * for the writer about to be opened.
         */
        private void liberarEscritorSiCorresponde() throws IOException {
            if (escritores.size() < MAX_ESCRITORES_ABIERTOS) {
                return;
            }
            Iterator<Map.Entry<File, BufferedWriter>> it = escritores.entrySet().iterator();
            if (!it.hasNext()) {
                return;
            }
            Map.Entry<File, BufferedWriter> masAntiguo = it.next();
            masAntiguo.getValue().close();
            it.remove();
        }

        /**
         * Streams one folder's spool file into the destination in 64K-character chunks, checking
         * for cancellation after each read. A folder that never received content has no file and
         * is skipped. Its writer is closed first so any buffered text is flushed before reading.
         */
        private void copiarContenido(CarpetaKML carpeta, Writer destino) throws IOException {
            File archivo = archivosPorCarpeta.get(carpeta);
            if (archivo == null || !archivo.isFile()) {
                return;
            }
            cerrarEscritor(archivo);
            try (BufferedReader reader = Files.newBufferedReader(archivo.toPath(), StandardCharsets.UTF_8)) {
                char[] buffer = new char[1024 * 64];
                int leidos;
                while ((leidos = reader.read(buffer)) >= 0) {
                    verificarCancelacion();
                    if (leidos > 0) {
                        destino.write(buffer, 0, leidos);
                    }
                }
            }
        }

        private void cerrarEscritor(File archivo) throws IOException {
            BufferedWriter writer = escritores.remove(archivo);
            if (writer != null) {
                writer.close();
            }
        }

        /**
         * Tries to close every writer even if some fail, clears the map, and rethrows only the
         * first failure.
         */
        private void cerrarEscritores() throws IOException {
            IOException error = null;
            for (BufferedWriter writer : escritores.values()) {
                try {
                    writer.close();
                } catch (IOException ex) {
                    if (error == null) {
                        error = ex;
                    }
                }
            }
            escritores.clear();
            if (error != null) {
                throw error;
            }
        }

        /**
         * Deletes the spool folder even when closing a writer fails, so temporary files do not
         * remain.
         */
        @Override
        public void close() throws IOException {
            try {
                cerrarEscritores();
            } finally {
                eliminarRecursivo(directorio);
            }
        }
    }

    /**
     * Polled between units of work; the unchecked CancellationException unwinds through the
     * finally blocks that remove temporary files.
     */
    private static void verificarCancelacion() {
        if (MonitorExportacionCentral.isCancelacionSolicitada()) {
            throw new CancellationException("Exportación KMZ cancelada por el operador.");
        }
    }

    /**
     * Deletes children before their parent because Files.deleteIfExists fails on a non-empty
     * directory. listFiles can return null on an I/O error, in which case only the directory
     * deletion is attempted. On an IOException it falls back to File.delete and ignores that
     * result.
     */
    private static void eliminarRecursivo(File archivo) {
        if (archivo == null || !archivo.exists()) {
            return;
        }
        if (archivo.isDirectory()) {
            File[] hijos = archivo.listFiles();
            if (hijos != null) {
                for (File hijo : hijos) {
                    eliminarRecursivo(hijo);
                }
            }
        }
        try {
            Files.deleteIfExists(archivo.toPath());
        } catch (IOException ignored) {
            archivo.delete();
        }
    }
}
