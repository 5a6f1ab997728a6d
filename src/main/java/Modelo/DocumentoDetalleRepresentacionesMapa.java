/*
 * Immutable model of a map-representations detail document: map-view settings, an optional PNG
 * capture, a snapshot of row objects and optional metadata for an associated XLSX file. Every
 * String input passes through safe, which trims it and turns null into an empty string, so String
 * getters never return null; only the Integer and Long identifiers can be null. Each row is tagged
 * GENERAL or OTRAS FUENTES by its origen. The counting methods walk the rows, skip null entries
 * and deduplicate values case-insensitively through sets. conDetalleXlsx attaches the XLSX
 * metadata by building a new instance, so a document never changes after construction.
 */
package Modelo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Modelo inmutable del documento "Detalle completo de representaciones del
 * mapa": datos de la vista del mapa, imagen capturada opcional y las filas de
 * representaciones (GENERAL u Otras Fuentes).
 */
public final class DocumentoDetalleRepresentacionesMapa {

    public static final int LIMITE_DETALLE_COMPLETO_PDF = 60;

    /**
     * One representation row: all String fields are trimmed and null-free, identifiers may be
     * null, and a non-empty claveGrupoOtras on an OTRAS FUENTES row marks it as a group of several
     * source records.
     */
    public static final class Fila {
        private final int indice;
        private final String origen;
        private final String descripcionVisible;
        private final Integer idEvento;
        private final Integer orden;
        private final String abonadoContexto;
        private final String fechaHora;
        private final String fin;
        private final String tipoTrafico;
        private final String numeroOrigen;
        private final String numeroDestino;
        private final String celda;
        private final String localidad;
        private final String provincia;
        private final String latitud;
        private final String longitud;
        private final String empresa;
        private final Long idFuente;
        private final Long idRegistro;
        private final String descripcionFuente;
        private final String numeroA;
        private final String numeroB;
        private final String imsi;
        private final String imei;
        private final String ip;
        private final String idImportacionOrigen;
        private final String filaOrigenImportacion;
        private final String nombreArchivoOrigen;
        private final String hashArchivoOrigen;
        private final String claveGrupoOtras;
        /**
         * Number of source records folded into a grouped row; the constructor clamps it to zero or
         * more, and getEtiquetaTabla shows it for grouped rows.
         */
        private final long registrosAgrupados;

        public Fila(int indice, String origen, String descripcionVisible, Integer idEvento,
                    Integer orden, String abonadoContexto, String fechaHora, String fin,
                    String tipoTrafico, String numeroOrigen, String numeroDestino, String celda,
                    String localidad, String provincia, String latitud, String longitud,
                    String empresa, Long idFuente, Long idRegistro, String descripcionFuente,
                    String numeroA, String numeroB, String imsi, String imei, String ip) {
            // Shortest form: import provenance becomes four empty strings, and the next
            // constructor adds an empty group key and zero count, so such a row is never a grouped
            // representation.
            this(indice, origen, descripcionVisible, idEvento, orden, abonadoContexto, fechaHora,
                    fin, tipoTrafico, numeroOrigen, numeroDestino, celda, localidad, provincia, latitud,
                    longitud, empresa, idFuente, idRegistro, descripcionFuente, numeroA, numeroB, imsi,
                    imei, ip, "", "", "", "");
        }

        public Fila(int indice, String origen, String descripcionVisible, Integer idEvento,
                    Integer orden, String abonadoContexto, String fechaHora, String fin,
                    String tipoTrafico, String numeroOrigen, String numeroDestino, String celda,
                    String localidad, String provincia, String latitud, String longitud,
                    String empresa, Long idFuente, Long idRegistro, String descripcionFuente,
                    String numeroA, String numeroB, String imsi, String imei, String ip,
                    String idImportacionOrigen, String filaOrigenImportacion,
                    String nombreArchivoOrigen, String hashArchivoOrigen) {
            // Delegates with an empty group key and 0 records, so isRepresentacionAgrupadaOtras is
            // false for rows built this way.
            this(indice, origen, descripcionVisible, idEvento, orden, abonadoContexto, fechaHora,
                    fin, tipoTrafico, numeroOrigen, numeroDestino, celda, localidad, provincia, latitud,
                    longitud, empresa, idFuente, idRegistro, descripcionFuente, numeroA, numeroB, imsi,
                    imei, ip, idImportacionOrigen, filaOrigenImportacion, nombreArchivoOrigen,
                    hashArchivoOrigen, "", 0L);
        }

        public Fila(int indice, String origen, String descripcionVisible, Integer idEvento,
                    Integer orden, String abonadoContexto, String fechaHora, String fin,
                    String tipoTrafico, String numeroOrigen, String numeroDestino, String celda,
                    String localidad, String provincia, String latitud, String longitud,
                    String empresa, Long idFuente, Long idRegistro, String descripcionFuente,
                    String numeroA, String numeroB, String imsi, String imei, String ip,
                    String idImportacionOrigen, String filaOrigenImportacion,
                    String nombreArchivoOrigen, String hashArchivoOrigen, String claveGrupoOtras,
                    long registrosAgrupados) {
            // The index is at least 1, so 0 or -5 are stored as 1.
            this.indice = Math.max(1, indice);
            this.origen = safe(origen);
            this.descripcionVisible = safe(descripcionVisible);
            // idEvento and orden keep null as given; getCantidadEventos counts a non-OTRAS row
            // with null idEvento as an event without identity.
            this.idEvento = idEvento;
            this.orden = orden;
            this.abonadoContexto = safe(abonadoContexto);
            this.fechaHora = safe(fechaHora);
            this.fin = safe(fin);
            this.tipoTrafico = safe(tipoTrafico);
            this.numeroOrigen = safe(numeroOrigen);
            this.numeroDestino = safe(numeroDestino);
            this.celda = safe(celda);
            this.localidad = safe(localidad);
            this.provincia = safe(provincia);
            this.latitud = safe(latitud);
            this.longitud = safe(longitud);
            this.empresa = safe(empresa);
            this.idFuente = idFuente;
            this.idRegistro = idRegistro;
            this.descripcionFuente = safe(descripcionFuente);
            this.numeroA = safe(numeroA);
            this.numeroB = safe(numeroB);
            this.imsi = safe(imsi);
            this.imei = safe(imei);
            this.ip = safe(ip);
            this.idImportacionOrigen = safe(idImportacionOrigen);
            this.filaOrigenImportacion = safe(filaOrigenImportacion);
            this.nombreArchivoOrigen = safe(nombreArchivoOrigen);
            this.hashArchivoOrigen = safe(hashArchivoOrigen);
            this.claveGrupoOtras = safe(claveGrupoOtras);
            // A negative count such as -3 is stored as 0.
            this.registrosAgrupados = Math.max(0L, registrosAgrupados);
        }

        public int getIndice() { return indice; }
        public String getOrigen() { return origen; }
        public String getDescripcionVisible() { return descripcionVisible; }
        public Integer getIdEvento() { return idEvento; }
        public Integer getOrden() { return orden; }
        public String getAbonadoContexto() { return abonadoContexto; }
        public String getFechaHora() { return fechaHora; }
        public String getFin() { return fin; }
        public String getTipoTrafico() { return tipoTrafico; }
        public String getNumeroOrigen() { return numeroOrigen; }
        public String getNumeroDestino() { return numeroDestino; }
        public String getCelda() { return celda; }
        public String getLocalidad() { return localidad; }
        public String getProvincia() { return provincia; }
        public String getLatitud() { return latitud; }
        public String getLongitud() { return longitud; }
        public String getEmpresa() { return empresa; }
        public Long getIdFuente() { return idFuente; }
        public Long getIdRegistro() { return idRegistro; }
        public String getDescripcionFuente() { return descripcionFuente; }
        public String getNumeroA() { return numeroA; }
        public String getNumeroB() { return numeroB; }
        public String getImsi() { return imsi; }
        public String getImei() { return imei; }
        public String getIp() { return ip; }
        public String getIdImportacionOrigen() { return idImportacionOrigen; }
        public String getFilaOrigenImportacion() { return filaOrigenImportacion; }
        public String getNombreArchivoOrigen() { return nombreArchivoOrigen; }
        public String getHashArchivoOrigen() { return hashArchivoOrigen; }
        public String getClaveGrupoOtras() { return claveGrupoOtras; }
        public long getRegistrosAgrupados() { return registrosAgrupados; }
        /**
         * True only when the origin equals OTRAS FUENTES ignoring case and the trimmed group key
         * is non-empty; the key alone is not enough on a GENERAL row.
         */
        public boolean isRepresentacionAgrupadaOtras() {
            return "OTRAS FUENTES".equalsIgnoreCase(origen) && !claveGrupoOtras.isEmpty();
        }

        /**
         * Takes the part before the first interior space of fechaHora, or "--" when fechaHora is
         * empty.
         */
        public String getFecha() {
            String[] partes = separarFechaHora(fechaHora);
            return partes[0];
        }

        /**
         * Takes everything after the first interior space, or "--" when there is no such space or
         * no value.
         */
        public String getHora() {
            String[] partes = separarFechaHora(fechaHora);
            return partes[1];
        }

        /**
         * Case-insensitive substring checks, so one traffic type can satisfy several predicates:
         * "SMS DATOS" is both isSms and isGprs.
         */
        public boolean isGprs() {
            String t = tipoTrafico.toUpperCase(Locale.ROOT);
            return t.contains("GPRS") || t.contains("DATOS") || t.contains("CONEXION MOVIL");
        }

        public boolean isLlamada() {
            String t = tipoTrafico.toUpperCase(Locale.ROOT);
            return t.contains("LLAMADA") || t.contains("VOICE") || t.contains("VOZ");
        }

        public boolean isSms() {
            return tipoTrafico.toUpperCase(Locale.ROOT).contains("SMS");
        }

        public boolean isOtraFuente() {
            return "OTRAS FUENTES".equalsIgnoreCase(origen);
        }

        /**
         * Builds the table label from the most specific data available. An OTRAS FUENTES row with
         * idFuente 7 and idRegistro 12 gives "FUENTE 7 / REG. 12". With idFuente 7 only, a grouped
         * row of 30 records gives "FUENTE 7 / GRUPO (30 registros)" and an ungrouped one gives
         * "FUENTE 7". With neither identifier, the label falls back to descripcionVisible, then
         * "OTRAS FUENTES". Any other origin uses abonadoContexto, then descripcionVisible, then
         * "GENERAL".
         */
        public String getEtiquetaTabla() {
            if (isOtraFuente()) {
                if (idFuente != null && idRegistro != null) {
                    return "FUENTE " + idFuente + " / REG. " + idRegistro;
                }
                if (idFuente != null) {
                    return "FUENTE " + idFuente + (isRepresentacionAgrupadaOtras()
                            ? " / GRUPO (" + registrosAgrupados + " registros)" : "");
                }
                return valorNoVacio(descripcionVisible, "OTRAS FUENTES");
            }
            return valorNoVacio(abonadoContexto, descripcionVisible, "GENERAL");
        }

        /**
         * Splits at the first space only. "A B" gives {"A", "B"}, "AB" gives {"AB", "--"}, an
         * empty value gives {"--", "--"}, and "A B C" gives {"A", "B C"}.
         */
        private static String[] separarFechaHora(String valor) {
            String s = safe(valor);
            if (s.isEmpty()) {
                return new String[]{"--", "--"};
            }
            int espacio = s.indexOf(' ');
            // The space must have text on both sides; otherwise the whole value is returned as the
            // date and the hour is "--".
            if (espacio > 0 && espacio < s.length() - 1) {
                return new String[]{s.substring(0, espacio), s.substring(espacio + 1)};
            }
            return new String[]{s, "--"};
        }
    }

    private final String idDocumento;
    private final String fechaHoraEmision;
    private final String nombreMapa;
    private final String tipoMapa;
    private final String mapaBase;
    private final String filtro;
    private final String momento;
    private final String modoTemporal;
    private final String rangoActivo;
    private final String capasActivas;
    private final String encuadre;
    private final boolean objetivoIndividual;
    private final boolean mapaCalorActivo;
    private final boolean coberturasActivas;
    private final boolean antenasActivas;
    /**
     * Owned copy of the PNG bytes; an empty array means no capture, which tieneImagenMapa reports.
     */
    private final byte[] imagenMapaPng;
    /**
     * Unmodifiable snapshot of the rows; it may contain null entries, which the counters skip but
     * getCantidadTotal includes.
     */
    private final List<Fila> filas;
    private final String archivoDetalleXlsx;
    private final String sha256DetalleXlsx;
    private final long tamanioDetalleXlsx;

    /**
     * Public full constructor without XLSX metadata: it passes empty name and hash and size 0, so
     * tieneDetalleXlsxAsociado starts false.
     */
    public DocumentoDetalleRepresentacionesMapa(String idDocumento, String fechaHoraEmision, String nombreMapa,
                                                String tipoMapa, String mapaBase, String filtro,
                                                String momento, String modoTemporal, String rangoActivo,
                                                String capasActivas, String encuadre,
                                                boolean objetivoIndividual, boolean mapaCalorActivo,
                                                boolean coberturasActivas, boolean antenasActivas,
                                                byte[] imagenMapaPng, List<Fila> filas) {
        this(idDocumento, fechaHoraEmision, nombreMapa, tipoMapa, mapaBase, filtro, momento, modoTemporal,
            rangoActivo, capasActivas, encuadre, objetivoIndividual, mapaCalorActivo, coberturasActivas,
            antenasActivas, imagenMapaPng, filas, "", "", 0L);
    }

    /**
     * The only constructor that receives XLSX metadata; outside callers reach it only through
     * conDetalleXlsx.
     */
    private DocumentoDetalleRepresentacionesMapa(String idDocumento, String fechaHoraEmision, String nombreMapa,
                                                 String tipoMapa, String mapaBase, String filtro,
                                                 String momento, String modoTemporal, String rangoActivo,
                                                 String capasActivas, String encuadre,
                                                 boolean objetivoIndividual, boolean mapaCalorActivo,
                                                 boolean coberturasActivas, boolean antenasActivas,
                                                 byte[] imagenMapaPng, List<Fila> filas,
                                                 String archivoDetalleXlsx, String sha256DetalleXlsx,
                                                 long tamanioDetalleXlsx) {
        this.idDocumento = safe(idDocumento);
        this.fechaHoraEmision = safe(fechaHoraEmision);
        this.nombreMapa = safe(nombreMapa);
        this.tipoMapa = safe(tipoMapa);
        this.mapaBase = safe(mapaBase);
        this.filtro = safe(filtro);
        this.momento = safe(momento);
        this.modoTemporal = safe(modoTemporal);
        this.rangoActivo = safe(rangoActivo);
        this.capasActivas = safe(capasActivas);
        this.encuadre = safe(encuadre);
        this.objetivoIndividual = objetivoIndividual;
        this.mapaCalorActivo = mapaCalorActivo;
        this.coberturasActivas = coberturasActivas;
        this.antenasActivas = antenasActivas;
        // Cloning means later writes to the caller's array do not change the stored capture, and
        // null becomes an empty array.
        this.imagenMapaPng = imagenMapaPng == null ? new byte[0] : imagenMapaPng.clone();
        // Copying into a new list before wrapping it keeps later additions to the caller's list
        // out of the snapshot, so getFilas can return the field directly.
        this.filas = filas == null ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<Fila>(filas));
        this.archivoDetalleXlsx = safe(archivoDetalleXlsx);
        this.sha256DetalleXlsx = safe(sha256DetalleXlsx);
        // A negative file size is stored as 0.
        this.tamanioDetalleXlsx = Math.max(0L, tamanioDetalleXlsx);
    }

    /** Constructor sin identificador, encuadre ni imagen: usa valores por defecto para ellos. */
    public DocumentoDetalleRepresentacionesMapa(String fechaHoraEmision, String nombreMapa, String tipoMapa,
                                                String mapaBase, String filtro, String momento, String modoTemporal,
                                                String rangoActivo, String capasActivas,
                                                boolean mapaCalorActivo, boolean coberturasActivas,
                                                boolean antenasActivas, List<Fila> filas) {
        // objetivoIndividual is derived from the mode text, so a mode such as "Evento individual"
        // sets it to true. The document id and encuadre get fixed defaults, and the image is null,
        // which becomes an empty array.
        this("Captura-Mapa", fechaHoraEmision, nombreMapa, tipoMapa, mapaBase, filtro, momento, modoTemporal,
                rangoActivo, capasActivas, "Mantener vista actual",
                esModoEventoIndividual(modoTemporal), mapaCalorActivo, coberturasActivas, antenasActivas,
                null, filas);
    }

    public String getIdDocumento() { return idDocumento; }
    public String getFechaHoraEmision() { return fechaHoraEmision; }
    public String getNombreMapa() { return nombreMapa; }
    public String getTipoMapa() { return tipoMapa; }
    public String getMapaBase() { return mapaBase; }
    public String getFiltro() { return filtro; }
    public String getMomento() { return momento; }
    public String getModoTemporal() { return modoTemporal; }
    public String getRangoActivo() { return rangoActivo; }
    public String getCapasActivas() { return capasActivas; }
    public String getEncuadre() { return encuadre; }
    public boolean isObjetivoIndividual() { return objetivoIndividual; }
    public boolean isMapaCalorActivo() { return mapaCalorActivo; }
    public boolean isCoberturasActivas() { return coberturasActivas; }
    public boolean isAntenasActivas() { return antenasActivas; }
    /**
     * Returns a new copy on each call, so callers cannot alter the stored bytes.
     */
    public byte[] getImagenMapaPng() { return imagenMapaPng.clone(); }
    public boolean tieneImagenMapa() { return imagenMapaPng.length > 0; }
    public List<Fila> getFilas() { return filas; }
    public String getArchivoDetalleXlsx() { return archivoDetalleXlsx; }
    public String getSha256DetalleXlsx() { return sha256DetalleXlsx; }
    public long getTamanioDetalleXlsx() { return tamanioDetalleXlsx; }
    /**
     * Needs both a file name and a hash; the size is not checked, so a size of 0 still counts as
     * associated.
     */
    public boolean tieneDetalleXlsxAsociado() {
        return !archivoDetalleXlsx.isEmpty() && !sha256DetalleXlsx.isEmpty();
    }

    /**
     * Returns a new document with the same view data and rows plus the given XLSX metadata, and
     * leaves this instance unchanged. The constructor clones the image and copies the row list
     * again, and trims the new strings and clamps the size.
     */
    public DocumentoDetalleRepresentacionesMapa conDetalleXlsx(String nombreArchivo, String sha256, long tamanio) {
        return new DocumentoDetalleRepresentacionesMapa(idDocumento, fechaHoraEmision, nombreMapa, tipoMapa,
                mapaBase, filtro, momento, modoTemporal, rangoActivo, capasActivas, encuadre,
                objetivoIndividual, mapaCalorActivo, coberturasActivas, antenasActivas, imagenMapaPng,
                filas, nombreArchivo, sha256, tamanio);
    }

    /**
     * Counts every entry, including null ones.
     */
    public int getCantidadTotal() {
        return filas.size();
    }

    /**
     * Rows with an origin other than GENERAL or OTRAS FUENTES are in neither this count nor
     * getCantidadOtrasFuentes, so the two can add up to less than the total.
     */
    public int getCantidadGeneral() {
        int total = 0;
        for (Fila fila : filas) {
            if (fila != null && "GENERAL".equalsIgnoreCase(fila.getOrigen())) {
                total++;
            }
        }
        return total;
    }

    public int getCantidadOtrasFuentes() {
        int total = 0;
        for (Fila fila : filas) {
            if (fila != null && "OTRAS FUENTES".equalsIgnoreCase(fila.getOrigen())) {
                total++;
            }
        }
        return total;
    }

    /**
     * Counts distinct events: OTRAS FUENTES rows are keyed by source and record, and all other
     * rows by idEvento. The "O|" and "G|" prefixes keep the two key spaces apart. Rows without a
     * full key are each counted once, with no deduplication. Example: two GENERAL rows with
     * idEvento 5, one OTRAS row with source 3 and record 9, and one OTRAS row with only a source
     * give {G|5, O|3|9} plus 1, which is 3.
     */
    public int getCantidadEventos() {
        Set<String> ids = new LinkedHashSet<>();
        int sinIdentidad = 0;
        for (Fila fila : filas) {
            if (fila == null) {
                continue;
            }
            // The origin check comes first, so an OTRAS FUENTES row is never keyed by its idEvento
            // even when one is set.
            if ("OTRAS FUENTES".equalsIgnoreCase(fila.getOrigen())) {
                if (fila.getIdFuente() != null && fila.getIdRegistro() != null) {
                    ids.add("O|" + fila.getIdFuente() + "|" + fila.getIdRegistro());
                } else {
                    sinIdentidad++;
                }
            } else if (fila.getIdEvento() != null) {
                ids.add("G|" + fila.getIdEvento());
            } else {
                sinIdentidad++;
            }
        }
        return ids.size() + sinIdentidad;
    }

    /**
     * Counts distinct entities across all rows in one shared set. GENERAL rows contribute their
     * subscriber context. Every other row contributes its A and B numbers, IMSI, IMEI and IP, so
     * the same value seen as a number on one row and an IMSI on another counts once.
     */
    public int getCantidadEntidades() {
        Set<String> entidades = new LinkedHashSet<>();
        for (Fila fila : filas) {
            if (fila == null) {
                continue;
            }
            if ("GENERAL".equalsIgnoreCase(fila.getOrigen())) {
                agregarEntidad(entidades, fila.getAbonadoContexto());
            } else {
                agregarEntidad(entidades, fila.getNumeroA());
                agregarEntidad(entidades, fila.getNumeroB());
                agregarEntidad(entidades, fila.getImsi());
                agregarEntidad(entidades, fila.getImei());
                agregarEntidad(entidades, fila.getIp());
                // A row with a source but no record id, as produced for grouped rows, adds its
                // source as an entity; the prefix keeps it from matching a real value.
                if (fila.getIdFuente() != null && fila.getIdRegistro() == null) {
                    entidades.add("FUENTE|" + fila.getIdFuente());
                }
            }
        }
        return entidades.size();
    }

    /**
     * Only GENERAL rows count, and the placeholders GENERAL and SIN ASIGNAR are excluded; values
     * are upper-cased, so "ab1" and "AB1" count as one subscriber.
     */
    public int getCantidadAbonados() {
        Set<String> abonados = new LinkedHashSet<>();
        for (Fila fila : filas) {
            if (fila != null && "GENERAL".equalsIgnoreCase(fila.getOrigen())) {
                String valor = safe(fila.getAbonadoContexto());
                if (!valor.isEmpty()
                        && !"GENERAL".equalsIgnoreCase(valor)
                        && !"SIN ASIGNAR".equalsIgnoreCase(valor)) {
                    abonados.add(valor.toUpperCase(Locale.ROOT));
                }
            }
        }
        return abonados.size();
    }

    /**
     * Cells from rows of every origin are merged case-insensitively; rows with an empty cell add
     * nothing.
     */
    public int getCantidadCeldas() {
        Set<String> celdas = new LinkedHashSet<>();
        for (Fila fila : filas) {
            if (fila == null) {
                continue;
            }
            String celda = safe(fila.getCelda());
            if (!celda.isEmpty()) {
                celdas.add(celda.toUpperCase(Locale.ROOT));
            }
        }
        return celdas.size();
    }

    /**
     * Skips empty values and the placeholders GENERAL and SIN ASIGNAR, and stores the rest in
     * upper case so that letter case does not create separate entities.
     */
    private static void agregarEntidad(Set<String> entidades, String valor) {
        String s = safe(valor);
        if (s.isEmpty() || "GENERAL".equalsIgnoreCase(s) || "SIN ASIGNAR".equalsIgnoreCase(s)) {
            return;
        }
        entidades.add(s.toUpperCase(Locale.ROOT));
    }

    /**
     * Both words must appear, in any order and any case; a null or empty mode gives false.
     */
    private static boolean esModoEventoIndividual(String modo) {
        String m = safe(modo).toUpperCase(Locale.ROOT);
        return m.contains("EVENTO") && m.contains("INDIVIDUAL");
    }

    /**
     * Returns the first argument that is non-empty after trimming, else "--". A null array also
     * gives "--", and an all-blank list such as ("  ", null) gives "--".
     */
    private static String valorNoVacio(String... valores) {
        if (valores != null) {
            for (String valor : valores) {
                String s = safe(valor);
                if (!s.isEmpty()) {
                    return s;
                }
            }
        }
        return "--";
    }

    /**
     * Shared normalizer behind every stored String: null becomes "" and other values lose their
     * surrounding whitespace, so the isEmpty checks elsewhere also treat blank text as empty.
     */
    private static String safe(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
