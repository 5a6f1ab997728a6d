/*
 * Associates telephone subscribers with imported events in two ways: from an adapted operator
 * spreadsheet whose rows list declared numbers, or from a structured CD folder where each event
 * carries one declared number. Each path first validates the whole detection and then checks that
 * there is exactly one positive, unique event id per row. It groups the ids by normalized
 * subscriber key, hashes the source with SHA-256, and builds an ImportacionDatos record. It then
 * sends that record, one link request per group and the full id list to ServicioAbonados in a
 * single call. Any failed check throws before the service is called, so a partly valid batch is
 * never passed on.
 */
package Servicios;

import Herramientas.AdaptadorPlanillaOperador;
import Herramientas.CatalogoModelosImportacion;

import Mibelio.ResultadoImportacionCarpeta;

import Modelo.EventoCelda;
import Modelo.ImportacionDatos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Asocia automaticamente a los abonados declarados en un reporte del operador.
 *
 * <p>La operacion se valida primero por completo. Si alguna fila no indica un
 * abonado de manera inequivoca, se cancela todo el lote para evitar
 * relaciones incorrectas o incompletas.</p>
 */
public class ServicioAsociacionAutomaticaImportacion {

    /**
     * Receives the finished batch; this class only prepares and checks what it sends.
     */
    private final ServicioAbonados servicioAbonados;
    /**
     * One normalizer is shared by validation, grouping and event matching, so the keys compared in
     * each step are built the same way.
     */
    private final NormalizadorNumeroAbonado normalizador;

    public ServicioAsociacionAutomaticaImportacion() {
        this(new ServicioAbonados());
    }

    public ServicioAsociacionAutomaticaImportacion(ServicioAbonados servicioAbonados) {
        if (servicioAbonados == null) {
            throw new IllegalArgumentException("ServicioAbonados no puede ser nulo.");
        }
        this.servicioAbonados = servicioAbonados;
        // The normalizer is created here and not injected, so both constructors use the same
        // normalization.
        this.normalizador = new NormalizadorNumeroAbonado();
    }

    /**
     * Counts distinct keys over the whole file and distinct keys per row. For rows ["A","B"] and
     * ["A","A"], claves holds {A,B} (2) and relaciones is 2+1=3. The per-row set keeps a number
     * repeated in one row from being counted twice. The last diagnostic value is 0 because any row
     * without a subscriber has already thrown.
     */
    public DiagnosticoDeteccion validarDeteccionCompleta(AdaptadorPlanillaOperador.ResultadoAdaptacion resultado) {
        exigirResultadoCompatible(resultado);
        List<AdaptadorPlanillaOperador.FilaBeldelor> filas = resultado.filasBeldelor;
        Set<String> claves = new LinkedHashSet<String>();
        int filasSinAbonado = 0;
        int relaciones = 0;
        for (AdaptadorPlanillaOperador.FilaBeldelor fila : filas) {
            // A null row is counted like a row with no declared numbers, so it also cancels the
            // batch rather than being skipped.
            if (fila == null || fila.getAbonadosDeclarados().isEmpty()) {
                filasSinAbonado++;
                continue;
            }
            Set<String> clavesFila = new LinkedHashSet<String>();
            for (String numero : fila.getAbonadosDeclarados()) {
                String clave = normalizador.normalizar(numero);
                // A number that was declared but normalizes to empty aborts at once, before the
                // count of rows without a subscriber is reported.
                if (clave.isEmpty()) {
                    throw new IllegalStateException("El reporte declaro un numero de abonado que no puede normalizarse: " + numero);
                }
                claves.add(clave);
                clavesFila.add(clave);
            }
            relaciones += clavesFila.size();
        }
        // The check comes after the loop so the message reports how many rows failed in total, not
        // only the first one.
        if (filasSinAbonado > 0) {
            throw new IllegalStateException("No se pudo identificar de forma inequivoca el abonado de "
                    + filasSinAbonado + " fila(s). La importacion automatica fue cancelada para evitar asociaciones incorrectas.");
        }
        if (claves.isEmpty()) {
            throw new IllegalStateException("El archivo no declaro ningun abonado utilizable.");
        }
        return new DiagnosticoDeteccion(filas.size(), claves.size(), relaciones, 0);
    }

    /**
     * Steps run in this order: file check, full detection validation, id validation, grouping,
     * hashing, building the record, and finally the service call. Everything before the service
     * call can throw without side effects outside this object.
     */
    public ResultadoAsociacionAutomatica registrarAsociacion(File archivo,
                                                             AdaptadorPlanillaOperador.ResultadoAdaptacion resultado,
                                                             List<Integer> idsEventos,
                                                             Long idFuenteForense,
                                                             Long idOperacionForense) {
        // The file must exist as a regular file because its bytes are hashed further down. A
        // directory fails here.
        if (archivo == null || !archivo.exists() || !archivo.isFile()) {
            throw new IllegalArgumentException("El archivo de la importacion no existe.");
        }
        DiagnosticoDeteccion diagnostico = validarDeteccionCompleta(resultado);
        // Event ids are matched to rows by position, so there must be exactly one id per row in
        // filasBeldelor, in the same order.
        List<Integer> idsSeguros = validarIdsEventos(idsEventos, resultado.filasBeldelor.size());

        // Keys follow the order in which they first appear in the rows, because the map is a
        // LinkedHashMap. That order is kept in the requests built below.
        LinkedHashMap<String, GrupoAbonado> grupos = agruparPorAbonado(resultado, idsSeguros);
        if (grupos.isEmpty()) {
            throw new IllegalStateException("No se generaron grupos de abonados para la importacion.");
        }
        // When only one subscriber was found, a CRITERIO_BUSQUEDA origin is recorded as
        // PRINCIPAL_DECLARADO instead of DETECTADO_TRAFICO; see resolverOrigenVinculo.
        boolean unicoAbonado = grupos.size() == 1;
        String tipoFuente = resolverTipoFuente(resultado.fuenteAsociacionAbonado);
        String hashArchivo = calcularSha256(archivo);

        ImportacionDatos importacion = new ImportacionDatos();
        importacion.setTipoFuente(tipoFuente);
        importacion.setNombreArchivo(archivo.getName());
        importacion.setHashArchivo(hashArchivo);
        // One id per row, so the record count equals the number of adapted rows, not the number of
        // subscriber links.
        importacion.setCantidadRegistros(idsSeguros.size());
        importacion.setEstado("COMPLETADA");
        importacion.setDetalle(construirDetalleImportacion(resultado, diagnostico, grupos.size()));
        // Zero or negative forensic ids are stored as null.
        importacion.setIdFuenteForense(normalizarIdForense(idFuenteForense));
        importacion.setIdOperacionForense(normalizarIdForense(idOperacionForense));

        List<ServicioAbonados.SolicitudVinculoAutomatico> solicitudes = new ArrayList<ServicioAbonados.SolicitudVinculoAutomatico>();
        // One request per distinct key. An event whose row declares two numbers appears in two
        // requests.
        for (GrupoAbonado grupo : grupos.values()) {
            String origenVinculo = resolverOrigenVinculo(grupo.origenDeteccion, unicoAbonado);
            solicitudes.add(new ServicioAbonados.SolicitudVinculoAutomatico(
                    grupo.numeroMostrado,
                    "",
                    "",
                    "IMPORTACION_AUTOMATICA_" + tipoFuente,
                    origenVinculo,
                    new ArrayList<Integer>(grupo.idsEventos),
                    "AUTOMATICA_REPORTE_OPERADOR"
            ));
        }

        // The service receives every validated id, including ids that fall in several groups,
        // alongside the per-group requests.
        ServicioAbonados.ResultadoImportacionAutomatica resultadoServicio = servicioAbonados.registrarImportacionAutomatica(
                importacion,
                solicitudes,
                idsSeguros
        );
        // Event and subscriber counts come from local data, while affected ids and assigned
        // relations come from what the service reports.
        return new ResultadoAsociacionAutomatica(
                resultadoServicio.getImportacion(),
                resultadoServicio.getIdsAbonadosAfectados(),
                idsSeguros.size(),
                grupos.size(),
                resultadoServicio.getCantidadRelacionesAsignadas(),
                hashArchivo
        );
    }



    /**
     * Valida la deteccion de un reporte de empresa presentado desde una carpeta con CD.
     *
     * <p>El abonado declarado para cada evento debe coincidir con el origen o con el
     * destino de ese mismo evento. Si alguna fila no coincide, la carpeta se deriva
     * a asociacion asistida.</p>
     */
    public DiagnosticoDeteccion validarDeteccionCompletaCarpetaCD(ResultadoImportacionCarpeta resultado) {
        // An empty event list is rejected as invalid input, before the detection check that
        // follows.
        if (resultado == null || resultado.getEventos() == null || resultado.getEventos().isEmpty()) {
            throw new IllegalArgumentException("El resultado de la carpeta CD no contiene eventos.");
        }
        if (!resultado.tieneDeteccionAbonadoCompleta()) {
            throw new IllegalStateException("La carpeta no conserva un abonado declarado para cada evento importado. Debe utilizarse la asociaci\u00f3n asistida.");
        }
        Set<String> claves = new LinkedHashSet<String>();
        int relaciones = 0;
        int filasSinAbonado = 0;
        int filasNoCoincidentes = 0;
        List<String> ejemplosNoCoincidentes = new ArrayList<String>();
        // Declared numbers are read by the same index as the events, so both lists are assumed to
        // be aligned one to one.
        for (int i = 0; i < resultado.getEventos().size(); i++) {
            EventoCelda evento = resultado.getEventos().get(i);
            String numeroDeclarado = resultado.getAbonadoDeclaradoEvento(i);
            String clave = normalizador.normalizar(numeroDeclarado);
            if (clave.isEmpty()) {
                filasSinAbonado++;
                continue;
            }
            claves.add(clave);
            // A normalized declared number that matches neither the event's origin nor its
            // destination counts as a mismatch. Its key still stays in claves.
            if (!eventoCorrespondeAlAbonado(evento, clave)) {
                filasNoCoincidentes++;
                // Only the first three mismatches are quoted, which keeps the message short on
                // large folders. Rows are numbered from 1 for display.
                if (ejemplosNoCoincidentes.size() < 3) {
                    ejemplosNoCoincidentes.add("fila " + (i + 1)
                            + " [abonado=" + numeroDeclarado
                            + ", origen=" + safeEvento(evento == null ? null : evento.getOrigen())
                            + ", destino=" + safeEvento(evento == null ? null : evento.getDestino()) + "]");
                }
                continue;
            }
            // relaciones counts only the rows whose declared number matched, so on success it
            // equals the number of events examined.
            relaciones++;
        }
        // Unnormalizable numbers are reported before mismatches. A folder with both problems shows
        // only this message.
        if (filasSinAbonado > 0) {
            throw new IllegalStateException("No se pudo normalizar el abonado declarado de " + filasSinAbonado + " fila(s) de la carpeta CD.");
        }
        if (filasNoCoincidentes > 0) {
            throw new IllegalStateException("El abonado declarado por la estructura no aparece como Origen ni Destino en "
                    + filasNoCoincidentes + " fila(s). La carpeta ser\u00e1 derivada a asociaci\u00f3n asistida."
                    + " Ejemplos: " + String.join("; ", ejemplosNoCoincidentes));
        }
        if (claves.isEmpty()) {
            throw new IllegalStateException("La carpeta CD no declar\u00f3 abonados utilizables.");
        }
        // The row count comes from getCantidadEventos, and the id list is later checked against
        // that same value.
        return new DiagnosticoDeteccion(resultado.getCantidadEventos(), claves.size(), relaciones, 0);
    }

    /**
     * Registra la asociacion de una carpeta CD, agrupando los eventos por el
     * abonado declarado normalizado.
     */
    public ResultadoAsociacionAutomatica registrarAsociacionCarpetaCD(File carpetaCD,
                                                                      ResultadoImportacionCarpeta resultado,
                                                                      List<Integer> idsEventos,
                                                                      Long idFuenteForense,
                                                                      Long idOperacionForense) {
        // Unlike the spreadsheet path, this path needs a directory, because the hash covers every
        // regular file inside it.
        if (carpetaCD == null || !carpetaCD.exists() || !carpetaCD.isDirectory()) {
            throw new IllegalArgumentException("La carpeta CD de la importaci\u00f3n no existe.");
        }
        DiagnosticoDeteccion diagnostico = validarDeteccionCompletaCarpetaCD(resultado);
        List<Integer> idsSeguros = validarIdsEventos(idsEventos, resultado.getCantidadEventos());
        LinkedHashMap<String, GrupoAbonado> grupos = agruparCarpetaCDPorAbonado(resultado, idsSeguros);
        if (grupos.isEmpty()) {
            throw new IllegalStateException("No se generaron grupos de abonados para la carpeta CD.");
        }
        // Fixed source type. The folder path does not consult resolverTipoFuente or the catalog.
        String tipoFuente = "CARPETA_ESTRUCTURADA_CD";
        String hashFuente = calcularSha256Carpeta(carpetaCD);
        ImportacionDatos importacion = new ImportacionDatos();
        importacion.setTipoFuente(tipoFuente);
        importacion.setNombreArchivo(carpetaCD.getName());
        importacion.setHashArchivo(hashFuente);
        importacion.setCantidadRegistros(idsSeguros.size());
        importacion.setEstado("COMPLETADA");
        // Example with two subscribers, 10 events and 10 matches: "asociacion=AUTOMATICA;
        // estructura=CARPETA_ESTRUCTURADA_CD; abonados=2; filas=10; relaciones_detectadas=10".
        importacion.setDetalle("asociacion=AUTOMATICA; estructura=CARPETA_ESTRUCTURADA_CD; abonados=" + grupos.size()
                + "; filas=" + diagnostico.getCantidadFilas()
                + "; relaciones_detectadas=" + diagnostico.getCantidadRelacionesDetectadas());
        importacion.setIdFuenteForense(normalizarIdForense(idFuenteForense));
        importacion.setIdOperacionForense(normalizarIdForense(idOperacionForense));
        List<ServicioAbonados.SolicitudVinculoAutomatico> solicitudes = new ArrayList<ServicioAbonados.SolicitudVinculoAutomatico>();
        // Every CD group is linked as PRINCIPAL_DECLARADO with the same fixed note. Per-row origin
        // is not used here.
        for (GrupoAbonado grupo : grupos.values()) {
            solicitudes.add(new ServicioAbonados.SolicitudVinculoAutomatico(
                    grupo.numeroMostrado,
                    "",
                    "Abonado declarado por la estructura oficial de la carpeta CD.",
                    "IMPORTACION_AUTOMATICA_" + tipoFuente,
                    "PRINCIPAL_DECLARADO",
                    new ArrayList<Integer>(grupo.idsEventos),
                    "AUTOMATICA_REPORTE_OPERADOR"
            ));
        }
        ServicioAbonados.ResultadoImportacionAutomatica resultadoServicio = servicioAbonados.registrarImportacionAutomatica(
                importacion,
                solicitudes,
                idsSeguros
        );
        return new ResultadoAsociacionAutomatica(
                resultadoServicio.getImportacion(),
                resultadoServicio.getIdsAbonadosAfectados(),
                idsSeguros.size(),
                grupos.size(),
                resultadoServicio.getCantidadRelacionesAsignadas(),
                hashFuente
        );
    }

    /**
     * Each event belongs to exactly one group, keyed by its normalized declared number. The first
     * raw number seen for a key becomes the displayed number. Validation has already run, so no
     * key is empty here.
     */
    private LinkedHashMap<String, GrupoAbonado> agruparCarpetaCDPorAbonado(ResultadoImportacionCarpeta resultado,
                                                                           List<Integer> idsEventos) {
        LinkedHashMap<String, GrupoAbonado> grupos = new LinkedHashMap<String, GrupoAbonado>();
        for (int i = 0; i < resultado.getCantidadEventos(); i++) {
            String numero = resultado.getAbonadoDeclaradoEvento(i);
            String clave = normalizador.normalizar(numero);
            // Ids are taken by position, relying on validarIdsEventos having checked that the list
            // length equals the event count.
            Integer idEvento = idsEventos.get(i);
            GrupoAbonado grupo = grupos.get(clave);
            if (grupo == null) {
                grupo = new GrupoAbonado(numero, clave, AdaptadorPlanillaOperador.OrigenDeteccionAbonado.TRAFICO_EXPLICITO);
                grupos.put(clave, grupo);
            }
            grupo.idsEventos.add(idEvento);
        }
        return grupos;
    }

    private boolean eventoCorrespondeAlAbonado(EventoCelda evento, String claveAbonado) {
        // A null event or a blank key never matches, so such rows count as mismatches.
        if (evento == null || claveAbonado == null || claveAbonado.trim().isEmpty()) {
            return false;
        }
        return numeroCoincide(evento.getOrigen(), claveAbonado) || numeroCoincide(evento.getDestino(), claveAbonado);
    }

    private boolean numeroCoincide(String numeroEvento, String claveAbonado) {
        // The event number goes through the same normalizer as the declared one. An empty result
        // never matches, even against an empty key.
        String claveEvento = normalizador.normalizar(numeroEvento);
        return !claveEvento.isEmpty() && claveEvento.equals(claveAbonado);
    }

    /**
     * Used only to build error messages, so null prints as an empty string.
     */
    private String safeEvento(String valor) {
        return valor == null ? "" : valor.trim();
    }

    /**
     * Only three sources are accepted; any other source, or a null source, is rejected. An empty
     * or null row list is rejected first.
     */
    private void exigirResultadoCompatible(AdaptadorPlanillaOperador.ResultadoAdaptacion resultado) {
        if (resultado == null || resultado.filasBeldelor == null || resultado.filasBeldelor.isEmpty()) {
            throw new IllegalArgumentException("El resultado adaptado no contiene filas.");
        }
        AdaptadorPlanillaOperador.FuenteAsociacionAbonado fuente = resultado.fuenteAsociacionAbonado;
        if (fuente != AdaptadorPlanillaOperador.FuenteAsociacionAbonado.REPORTE_OPERADOR
                && fuente != AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF
                && fuente != AdaptadorPlanillaOperador.FuenteAsociacionAbonado.EMPRESA_563043) {
            throw new IllegalArgumentException("La fuente no admite asociacion automatica de abonados.");
        }
    }

    /**
     * Returns a new list in the original order after checking size, positivity and uniqueness. For
     * [5,7,5] with three rows, 5 and 7 pass and the third entry throws as a duplicate. For
     * [5,0,7], the 0 throws as invalid.
     */
    private List<Integer> validarIdsEventos(List<Integer> idsEventos, int cantidadEsperada) {
        if (idsEventos == null || idsEventos.size() != cantidadEsperada) {
            throw new IllegalStateException("La cantidad de id_evento no coincide con las filas incorporadas.");
        }
        List<Integer> ids = new ArrayList<Integer>();
        Set<Integer> unicos = new LinkedHashSet<Integer>();
        for (Integer idEvento : idsEventos) {
            if (idEvento == null || idEvento.intValue() <= 0) {
                throw new IllegalStateException("La importacion contiene un id_evento invalido.");
            }
            if (!unicos.add(idEvento)) {
                throw new IllegalStateException("El id_evento " + idEvento + " aparece mas de una vez en el lote.");
            }
            ids.add(idEvento);
        }
        return ids;
    }

    /**
     * An event's id joins every group its row declares. A number repeated within one row adds the
     * id only once, because idsEventos is a set. Rows here are non-null and non-empty, since
     * validation has already passed.
     */
    private LinkedHashMap<String, GrupoAbonado> agruparPorAbonado(AdaptadorPlanillaOperador.ResultadoAdaptacion resultado,
                                                                  List<Integer> idsEventos) {
        LinkedHashMap<String, GrupoAbonado> grupos = new LinkedHashMap<String, GrupoAbonado>();
        for (int i = 0; i < resultado.filasBeldelor.size(); i++) {
            AdaptadorPlanillaOperador.FilaBeldelor fila = resultado.filasBeldelor.get(i);
            Integer idEvento = idsEventos.get(i);
            for (String numero : fila.getAbonadosDeclarados()) {
                String clave = normalizador.normalizar(numero);
                GrupoAbonado grupo = grupos.get(clave);
                if (grupo == null) {
                    grupo = new GrupoAbonado(numero, clave, fila.getOrigenDeteccionAbonado());
                    grupos.put(clave, grupo);
                } else {
                    // When a key appears again in another row, the stored origin may be upgraded
                    // but is never replaced by a weaker one.
                    grupo.origenDeteccion = elegirOrigenMasEspecifico(grupo.origenDeteccion, fila.getOrigenDeteccionAbonado());
                }
                grupo.idsEventos.add(idEvento);
            }
        }
        return grupos;
    }

    /**
     * Precedence is CLIENTES, then CRITERIO_BUSQUEDA, then whatever was stored first unless that
     * was null or NINGUNO. For example, stored CRITERIO_BUSQUEDA with new TRAFICO_EXPLICITO keeps
     * CRITERIO_BUSQUEDA. Stored NINGUNO with new TRAFICO_EXPLICITO becomes TRAFICO_EXPLICITO.
     * Stored TRAFICO_EXPLICITO with new NINGUNO stays TRAFICO_EXPLICITO.
     */
    private AdaptadorPlanillaOperador.OrigenDeteccionAbonado elegirOrigenMasEspecifico(
            AdaptadorPlanillaOperador.OrigenDeteccionAbonado actual,
            AdaptadorPlanillaOperador.OrigenDeteccionAbonado nuevo) {
        if (nuevo == AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CLIENTES) {
            return nuevo;
        }
        if (actual == AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CLIENTES) {
            return actual;
        }
        if (nuevo == AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CRITERIO_BUSQUEDA) {
            return nuevo;
        }
        return actual == null || actual == AdaptadorPlanillaOperador.OrigenDeteccionAbonado.NINGUNO ? nuevo : actual;
    }

    /**
     * CLIENTES always maps to DECLARADO_CLIENTES. CRITERIO_BUSQUEDA maps to PRINCIPAL_DECLARADO
     * only when it is the sole group. Every other case, null included, maps to DETECTADO_TRAFICO.
     */
    private String resolverOrigenVinculo(AdaptadorPlanillaOperador.OrigenDeteccionAbonado origen, boolean unicoAbonado) {
        if (origen == AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CLIENTES) {
            return "DECLARADO_CLIENTES";
        }
        if (origen == AdaptadorPlanillaOperador.OrigenDeteccionAbonado.CRITERIO_BUSQUEDA && unicoAbonado) {
            return "PRINCIPAL_DECLARADO";
        }
        return "DETECTADO_TRAFICO";
    }

    /**
     * The two catalog sources take their persistence code from CatalogoModelosImportacion.
     * REPORTE_OPERADOR, the only other source that passes exigirResultadoCompatible, falls through
     * to the literal.
     */
    private String resolverTipoFuente(AdaptadorPlanillaOperador.FuenteAsociacionAbonado fuente) {
        if (fuente == AdaptadorPlanillaOperador.FuenteAsociacionAbonado.TEMIS_PDF) {
            return CatalogoModelosImportacion.MOD_002.getCodigoPersistencia();
        }
        if (fuente == AdaptadorPlanillaOperador.FuenteAsociacionAbonado.EMPRESA_563043) {
            return CatalogoModelosImportacion.MOD_009.getCodigoPersistencia();
        }
        return "REPORTE_OPERADOR";
    }

    /**
     * Example with three groups, 20 rows and 24 relations plus an adapter note "x":
     * "asociacion=AUTOMATICA; abonados=3; filas=20; relaciones_detectadas=24; x". A blank adapter
     * note adds no trailing separator.
     */
    private String construirDetalleImportacion(AdaptadorPlanillaOperador.ResultadoAdaptacion resultado,
                                               DiagnosticoDeteccion diagnostico,
                                               int cantidadGrupos) {
        String detalleAdaptador = resultado.detalleDeteccionAbonado == null ? "" : resultado.detalleDeteccionAbonado.trim();
        return "asociacion=AUTOMATICA; abonados=" + cantidadGrupos
                + "; filas=" + diagnostico.getCantidadFilas()
                + "; relaciones_detectadas=" + diagnostico.getCantidadRelacionesDetectadas()
                + (detalleAdaptador.isEmpty() ? "" : "; " + detalleAdaptador);
    }

    /**
     * Streams the file in 8 KB blocks, so large files are not loaded whole. The result is 64
     * lowercase hex characters.
     */
    private String calcularSha256(File archivo) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream entrada = new FileInputStream(archivo)) {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = entrada.read(buffer)) != -1) {
                    digest.update(buffer, 0, leidos);
                }
            }
            StringBuilder hexadecimal = new StringBuilder();
            for (byte valor : digest.digest()) {
                // Masking with 0xff turns a negative byte such as -1 into 255, so it prints as
                // "ff" rather than a sign-extended value.
                hexadecimal.append(String.format("%02x", valor & 0xff));
            }
            return hexadecimal.toString();
        } catch (Exception e) {
            throw new RuntimeException("No se pudo calcular el SHA-256 del archivo.", e);
        }
    }

    /**
     * Builds one digest over the folder's regular files only; directories themselves add nothing.
     * Files are sorted by their relative path with forward slashes, so the hash does not depend on
     * walk order or on the platform's separator. Renaming or moving a file changes the hash even
     * when its content is unchanged.
     */
    private String calcularSha256Carpeta(File carpeta) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            Path raiz = carpeta.toPath().toAbsolutePath().normalize();
            List<Path> archivos = new ArrayList<Path>();
            // The walk stream is closed by try-with-resources, which releases the directory
            // handles Files.walk holds open.
            try (Stream<Path> recorrido = Files.walk(raiz)) {
                recorrido
                        .filter(candidato -> Files.isRegularFile(candidato))
                        .sorted(Comparator.comparing(ruta -> normalizarRutaRelativa(raiz.relativize(ruta))))
                        .forEach(archivos::add);
            }
            // A zero byte after the path and after the content keeps the path text and the file
            // bytes from running together. Without it, two different sets of files could feed the
            // same byte sequence to the digest.
            byte[] separador = new byte[] {0};
            byte[] buffer = new byte[8192];
            for (Path archivo : archivos) {
                String relativa = normalizarRutaRelativa(raiz.relativize(archivo));
                digest.update(relativa.getBytes(StandardCharsets.UTF_8));
                digest.update(separador);
                try (InputStream entrada = Files.newInputStream(archivo)) {
                    int leidos;
                    while ((leidos = entrada.read(buffer)) != -1) {
                        digest.update(buffer, 0, leidos);
                    }
                }
                digest.update(separador);
            }
            StringBuilder hexadecimal = new StringBuilder();
            for (byte valor : digest.digest()) {
                hexadecimal.append(String.format("%02x", valor & 0xff));
            }
            return hexadecimal.toString();
        } catch (Exception e) {
            throw new RuntimeException("No se pudo calcular el SHA-256 de la carpeta CD.", e);
        }
    }

    private String normalizarRutaRelativa(Path ruta) {
        // Backslashes become forward slashes, so the path bytes hashed on Windows match those
        // hashed on other systems.
        return ruta == null ? "" : ruta.toString().replace('\\', '/');
    }

    /**
     * Only strictly positive ids are kept: 0L and -3L both become null.
     */
    private Long normalizarIdForense(Long id) {
        return id != null && id.longValue() > 0L ? id : null;
    }

    /**
     * Counts from validation, each clamped to at least zero. The methods in this class always pass
     * 0 as the count of rows without a subscriber, because those rows throw.
     */
    public static final class DiagnosticoDeteccion {
        private final int cantidadFilas;
        private final int cantidadAbonados;
        private final int cantidadRelacionesDetectadas;
        private final int cantidadFilasSinAbonado;

        public DiagnosticoDeteccion(int cantidadFilas,
                                    int cantidadAbonados,
                                    int cantidadRelacionesDetectadas,
                                    int cantidadFilasSinAbonado) {
            this.cantidadFilas = Math.max(0, cantidadFilas);
            this.cantidadAbonados = Math.max(0, cantidadAbonados);
            this.cantidadRelacionesDetectadas = Math.max(0, cantidadRelacionesDetectadas);
            this.cantidadFilasSinAbonado = Math.max(0, cantidadFilasSinAbonado);
        }

        public int getCantidadFilas() { return cantidadFilas; }
        public int getCantidadAbonados() { return cantidadAbonados; }
        public int getCantidadRelacionesDetectadas() { return cantidadRelacionesDetectadas; }
        public int getCantidadFilasSinAbonado() { return cantidadFilasSinAbonado; }
    }

    /**
     * Immutable summary of a finished association. The id list is copied on the way in, and the
     * hash is trimmed and lower-cased.
     */
    public static final class ResultadoAsociacionAutomatica {
        private final ImportacionDatos importacion;
        private final List<Long> idsAbonadosAfectados;
        private final int cantidadEventos;
        private final int cantidadAbonados;
        private final int cantidadRelacionesAsignadas;
        private final String hashArchivo;

        public ResultadoAsociacionAutomatica(ImportacionDatos importacion,
                                             List<Long> idsAbonadosAfectados,
                                             int cantidadEventos,
                                             int cantidadAbonados,
                                             int cantidadRelacionesAsignadas,
                                             String hashArchivo) {
            this.importacion = importacion;
            this.idsAbonadosAfectados = idsAbonadosAfectados == null
                    ? new ArrayList<Long>()
                    : new ArrayList<Long>(idsAbonadosAfectados);
            this.cantidadEventos = Math.max(0, cantidadEventos);
            this.cantidadAbonados = Math.max(0, cantidadAbonados);
            this.cantidadRelacionesAsignadas = Math.max(0, cantidadRelacionesAsignadas);
            // A null hash becomes an empty string, so callers never receive null from
            // getHashArchivo.
            this.hashArchivo = hashArchivo == null ? "" : hashArchivo.trim().toLowerCase(Locale.ROOT);
        }

        public ImportacionDatos getImportacion() { return importacion; }
        /**
         * Each call returns a fresh read-only copy, so callers cannot change the internal list or
         * each other's copies.
         */
        public List<Long> getIdsAbonadosAfectados() { return Collections.unmodifiableList(new ArrayList<Long>(idsAbonadosAfectados)); }
        public int getCantidadEventos() { return cantidadEventos; }
        public int getCantidadAbonados() { return cantidadAbonados; }
        public int getCantidadRelacionesAsignadas() { return cantidadRelacionesAsignadas; }
        public String getHashArchivo() { return hashArchivo; }
    }

    /**
     * Collects the events of one normalized key. The origin field is not final because
     * agruparPorAbonado upgrades it as more rows arrive. The id set keeps insertion order and
     * drops duplicates.
     */
    private static final class GrupoAbonado {
        private final String numeroMostrado;
        private final String claveNormalizada;
        private AdaptadorPlanillaOperador.OrigenDeteccionAbonado origenDeteccion;
        private final Set<Integer> idsEventos;

        private GrupoAbonado(String numeroMostrado,
                             String claveNormalizada,
                             AdaptadorPlanillaOperador.OrigenDeteccionAbonado origenDeteccion) {
            // The displayed number is the first raw form seen for the key, trimmed. Later
            // spellings that normalize to the same key do not replace it.
            this.numeroMostrado = numeroMostrado == null ? "" : numeroMostrado.trim();
            this.claveNormalizada = claveNormalizada == null ? "" : claveNormalizada.trim();
            this.origenDeteccion = origenDeteccion;
            this.idsEventos = new LinkedHashSet<Integer>();
        }
    }
}
