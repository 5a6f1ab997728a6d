package Mibelio;

import Herramientas.CatalogoModelosImportacion;

import Modelo.FuenteOtra;
import Modelo.TipoOtraFuente;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Detecta de forma conservadora los perfiles reales de los modelos de importación.
 * La decisión de destino no depende del nombre del adjunto ni de familias genéricas:
 * para Excel se revisa el catálogo real del libro y para TXT/PDF se exige un Criterio
 * explícito. Si el formato no cumple los marcadores reales del modelo, el resultado
 * queda como no reconocido y sin importación automática.
 */
public final class DetectorPerfilFuenteReal {

    public enum Destino { LLAMADAS_SMS_GPRS, OTRAS_FUENTES, DESCONOCIDO }

    public enum Perfil {
        TEMIS_TRAFICO_TXT(CatalogoModelosImportacion.MOD_001.getEtiqueta()),
        TEMIS_SABANA_ABONADO_TXT(CatalogoModelosImportacion.MOD_010.getEtiqueta()),
        TEMIS_TRAFICO_PDF(CatalogoModelosImportacion.MOD_002.getEtiqueta()),
        TELECOM_RUTA_CELDA_XLS(CatalogoModelosImportacion.MOD_003.getEtiqueta()),
        TELECOM_TITULARIDAD_DNI_XLS(CatalogoModelosImportacion.MOD_004.getEtiqueta()),
        TELECOM_PERSONAL_SABANA_ABONADO_XLS(CatalogoModelosImportacion.MOD_005.getEtiqueta()),
        TELECOM_PERSONAL_SABANA_ABONADO_XLSX(CatalogoModelosImportacion.MOD_006.getEtiqueta()),
        CLARO_SABANA_ABONADO_XLSX(CatalogoModelosImportacion.MOD_007.getEtiqueta()),
        CLARO_COORDENADAS_CELDAS_XLSX(CatalogoModelosImportacion.MOD_008.getEtiqueta()),
        EXCEL_NO_RECONOCIDO("Excel sin perfil real automático"),
        TXT_NO_RECONOCIDO("TXT sin perfil real automático"),
        PDF_NO_RECONOCIDO("PDF sin perfil real automático"),
        FORMATO_NO_SOPORTADO("Formato no soportado"),
        DESCONOCIDO("Desconocido");

        private final String descripcion;
        Perfil(String descripcion) { this.descripcion = descripcion; }
        public String getDescripcion() { return descripcion; }
    }

    public static final class Resultado {
        private final Perfil perfil;
        private final Destino destino;
        private final TipoOtraFuente tipoOtraFuente;
        private final String criterio;
        private final String valorConsultado;
        private final boolean perfilRealReconocido;
        private final boolean importacionAutomaticaDisponible;
        private final String detalle;

        private Resultado(Perfil perfil, Destino destino, TipoOtraFuente tipoOtraFuente,
                          String criterio, String valorConsultado, boolean perfilRealReconocido,
                          boolean importacionAutomaticaDisponible, String detalle) {
            this.perfil = perfil == null ? Perfil.DESCONOCIDO : perfil;
            this.destino = destino == null ? Destino.DESCONOCIDO : destino;
            this.tipoOtraFuente = tipoOtraFuente == null ? TipoOtraFuente.OTRO : tipoOtraFuente;
            this.criterio = seguro(criterio);
            this.valorConsultado = seguro(valorConsultado);
            this.perfilRealReconocido = perfilRealReconocido;
            this.importacionAutomaticaDisponible = importacionAutomaticaDisponible;
            this.detalle = seguro(detalle);
        }

        public Perfil getPerfil() { return perfil; }
        public Destino getDestino() { return destino; }
        public TipoOtraFuente getTipoOtraFuente() { return tipoOtraFuente; }
        public String getCriterio() { return criterio; }
        public String getValorConsultado() { return valorConsultado; }
        public boolean isPerfilRealReconocido() { return perfilRealReconocido; }
        public boolean isImportacionAutomaticaDisponible() { return importacionAutomaticaDisponible; }
        public String getDetalle() { return detalle; }
        public boolean esAbonado() { return destino == Destino.LLAMADAS_SMS_GPRS; }
        public boolean esOtraFuente() { return destino == Destino.OTRAS_FUENTES; }

        public String descripcionMonitor() {
            StringBuilder sb = new StringBuilder(perfil.getDescripcion());
            if (!criterio.isEmpty()) sb.append(" · criterio=").append(criterio);
            if (!valorConsultado.isEmpty()) sb.append(" · valor=").append(valorConsultado);
            return sb.toString();
        }
    }

    public Resultado detectar(File archivo) {
        if (archivo == null || !archivo.isFile()) {
            return resultado(Perfil.DESCONOCIDO, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                    "", "", false, false, "Archivo inexistente o inválido.");
        }
        String ext = extension(archivo);
        try {
            switch (ext) {
                case "xls":  return detectarXls(archivo);
                case "xlsx": return detectarXlsx(archivo);
                case "txt":  return detectarTxt(archivo);
                case "pdf":  return detectarPdf(archivo);
                default:     return resultado(Perfil.FORMATO_NO_SOPORTADO, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                        "", "", false, false,
                        "Extensión ." + ext + " fuera de los perfiles reales de HF38 Parte 6A.");
            }
        } catch (Exception ex) {
            final Perfil perfilError;
            if ("xls".equals(ext) || "xlsx".equals(ext)) {
                perfilError = Perfil.EXCEL_NO_RECONOCIDO;
            } else if ("pdf".equals(ext)) {
                perfilError = Perfil.PDF_NO_RECONOCIDO;
            } else {
                perfilError = Perfil.TXT_NO_RECONOCIDO;
            }
            return resultado(perfilError, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                    "", "", false, false,
                    "No se pudo determinar un perfil seguro: " + mensaje(ex));
        }
    }

    private Resultado detectarTxt(File archivo) throws IOException {
        // Se prueba primero UTF-8 y, si la cabecera no se reconoce, Windows-1252.
        TextoTemis meta = leerCabeceraTemis(archivo, StandardCharsets.UTF_8);
        if (!meta.formatoTemis) meta = leerCabeceraTemis(archivo, WINDOWS_1252);
        if (!meta.formatoTemis) {
            return resultado(Perfil.TXT_NO_RECONOCIDO, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                    "", "", false, false, "No se reconoció la estructura del modelo MOD-001.");
        }
        ClasificadorDestinoTemis.Destino destinoTemis =
                ClasificadorDestinoTemis.clasificar(meta.criterio);
        final Destino destino;
        if (destinoTemis == ClasificadorDestinoTemis.Destino.LLAMADAS_SMS_GPRS) {
            destino = Destino.LLAMADAS_SMS_GPRS;
        } else if (destinoTemis == ClasificadorDestinoTemis.Destino.OTRAS_FUENTES) {
            destino = Destino.OTRAS_FUENTES;
        } else {
            destino = Destino.DESCONOCIDO;
        }
        Perfil perfil = destino == Destino.LLAMADAS_SMS_GPRS
                ? Perfil.TEMIS_SABANA_ABONADO_TXT : Perfil.TEMIS_TRAFICO_TXT;
        String codigoModelo = destino == Destino.LLAMADAS_SMS_GPRS
                ? CatalogoModelosImportacion.MOD_010.getCodigoVisible()
                : CatalogoModelosImportacion.MOD_001.getCodigoVisible();
        return resultado(perfil, destino,
                TipoOtraFuente.desdeCriterio(meta.criterio), meta.criterio, meta.valor, true,
                destino != Destino.DESCONOCIDO,
                "Modelo " + codigoModelo + " confirmado por cabecera TEMIS y criterio explícito.");
    }

    private Resultado detectarPdf(File archivo) throws IOException {
        ImportadorTemisPdfOtrasFuentes importador = new ImportadorTemisPdfOtrasFuentes();
        if (!importador.esFormatoTemis(archivo)) {
            return resultado(Perfil.PDF_NO_RECONOCIDO, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                    "", "", false, false,
                    "No se reconoció un archivo compatible con el modelo MOD-002 y criterio explícito.");
        }
        FuenteOtra meta = importador.leerMetadatos(archivo);
        ClasificadorDestinoTemis.Destino destinoTemis =
                ClasificadorDestinoTemis.clasificar(meta.getCriterio());
        final Destino destino;
        if (destinoTemis == ClasificadorDestinoTemis.Destino.LLAMADAS_SMS_GPRS) {
            destino = Destino.LLAMADAS_SMS_GPRS;
        } else if (destinoTemis == ClasificadorDestinoTemis.Destino.OTRAS_FUENTES) {
            destino = Destino.OTRAS_FUENTES;
        } else {
            destino = Destino.DESCONOCIDO;
        }
        return resultado(Perfil.TEMIS_TRAFICO_PDF, destino,
                TipoOtraFuente.desdeCriterio(meta.getCriterio()), meta.getCriterio(),
                meta.getValorConsultado(), true, destino != Destino.DESCONOCIDO,
                "Modelo MOD-002 confirmado por capa de texto y criterio explícito; sin OCR.");
    }

    private Resultado detectarXls(File archivo) throws IOException {
        MarcadoresBinarios m = buscarMarcadoresXls(archivo);
        if (m.resultadoTitularidad) {
            return resultado(Perfil.TELECOM_TITULARIDAD_DNI_XLS, Destino.OTRAS_FUENTES,
                    TipoOtraFuente.OTRO, "TITULARIDAD / DNI", "", true, false,
                    "Formato real reconocido, pero DNI/titularidad no se fuerza al modelo "
                            + "MSISDN/IMSI/IMEI/CELDA. Debe permanecer en Universal/Asistido.");
        }
        if (!(m.resultadoTrafico && m.criterioBusqueda)) {
            return resultado(Perfil.EXCEL_NO_RECONOCIDO, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                    "", "", false, false, "No coincide con las familias XLS reales verificadas.");
        }
        if (m.criterioOtraFuente) {
            return resultado(Perfil.TELECOM_RUTA_CELDA_XLS, Destino.OTRAS_FUENTES,
                    TipoOtraFuente.desdeCriterio(m.criterioOtraFuenteDetectado),
                    m.criterioOtraFuenteDetectado.isEmpty() ? "RUTA CELDA" : m.criterioOtraFuenteDetectado,
                    "", true, true,
                    "Resultado de Tráfico en archivo Excel con criterio técnico explícito. Debe permanecer en OTRAS FUENTES.");
        }
        if (m.criterioAbonado) {
            return resultado(Perfil.TELECOM_PERSONAL_SABANA_ABONADO_XLS, Destino.LLAMADAS_SMS_GPRS,
                    TipoOtraFuente.ABONADO,
                    m.criterioAbonadoDetectado.isEmpty() ? "NRO" : m.criterioAbonadoDetectado,
                    "", true, false,
                    "Resultado de Tráfico en archivo Excel con criterio explícito de abonado/línea. Debe importarse directamente en LLAMADAS, SMS Y GPRS.");
        }
        if (m.rutaCelda) {
            return resultado(Perfil.TELECOM_RUTA_CELDA_XLS, Destino.OTRAS_FUENTES,
                    TipoOtraFuente.TRAFICO_CELDA, "RUTA CELDA", "", true, true,
                    "La consulta está definida por Ruta Celda. Se importa automáticamente "
                            + "en OTRAS FUENTES; las columnas de tráfico no convierten el archivo "
                            + "en una sábana de abonado.");
        }
        return resultado(Perfil.EXCEL_NO_RECONOCIDO, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                "", "", false, false,
                "Se reconoce la familia Resultado de Tráfico, pero no un criterio seguro de abonado/celda/coordenadas.");
    }

    private Resultado detectarXlsx(File archivo) throws IOException {
        Set<String> hojas = leerNombresHojasXlsx(archivo);
        String hojasNormalizadas = normalizar(String.join(" | ", hojas));
        MarcadoresXlsx textos = buscarMarcadoresXlsx(archivo);

        boolean tieneClientes = contieneHoja(hojas, "CLIENTES");
        boolean tieneSalientes = contienePrefijoHoja(hojas, "SALIENTES");
        boolean tieneEntrantes = contienePrefijoHoja(hojas, "ENTRANTES");
        boolean tieneImeiLinea = hojasNormalizadas.contains("IMEI X LINEA");
        boolean tieneClientesDni = hojasNormalizadas.contains("CLIENTES X DNI");
        boolean tieneResultado = contieneHoja(hojas, "RESULTADO");
        boolean tieneDatosTecnicos = contieneHoja(hojas, "DATOS TECNICOS")
                || contieneHoja(hojas, "DATOS TÉCNICOS");
        boolean tieneCriterioBusqueda = contieneHoja(hojas, "CRITERIO DE BUSQUEDA")
                || contieneHoja(hojas, "CRITERIO DE BÚSQUEDA");

        if (tieneResultado && tieneDatosTecnicos && tieneCriterioBusqueda && textos.criterioOtraFuente) {
            return resultado(Perfil.TELECOM_RUTA_CELDA_XLS, Destino.OTRAS_FUENTES,
                    TipoOtraFuente.TRAFICO_CELDA,
                    textos.criterioOtraFuenteDetectado.isEmpty() ? "RUTA CELDA" : textos.criterioOtraFuenteDetectado,
                    "", true, true,
                    "Resultado de Tráfico con criterio técnico explícito. Debe permanecer en OTRAS FUENTES.");
        }
        if (tieneResultado && tieneDatosTecnicos && tieneCriterioBusqueda && textos.criterioAbonado) {
            return resultado(Perfil.TELECOM_PERSONAL_SABANA_ABONADO_XLSX, Destino.LLAMADAS_SMS_GPRS,
                    TipoOtraFuente.ABONADO,
                    textos.criterioAbonadoDetectado.isEmpty() ? "NRO" : textos.criterioAbonadoDetectado,
                    "", true, false,
                    "Resultado de Tráfico con criterio explícito de abonado/línea. Debe importarse en LLAMADAS, SMS Y GPRS.");
        }
        if (tieneClientes && tieneSalientes && tieneEntrantes
                && (tieneImeiLinea || tieneClientesDni || textos.linea)) {
            return resultado(Perfil.CLARO_SABANA_ABONADO_XLSX, Destino.LLAMADAS_SMS_GPRS,
                    TipoOtraFuente.ABONADO, "LINEA", "", true, false,
                    "Sábana real de abonado: contiene CLIENTES y hojas de tráfico "
                            + "Salientes/Entrantes con identidad de línea declarada.");
        }
        if (tieneSalientes && tieneEntrantes && !tieneClientes && (textos.coordenadas || textos.celdas)) {
            String criterio = textos.coordenadas && textos.celdas
                    ? "COORDENADAS / CELDAS"
                    : (textos.coordenadas ? "COORDENADAS" : "CELDAS");
            TipoOtraFuente tipo = textos.coordenadas
                    ? TipoOtraFuente.COORDENADAS : TipoOtraFuente.TRAFICO_CELDA;
            return resultado(Perfil.CLARO_COORDENADAS_CELDAS_XLSX, Destino.OTRAS_FUENTES,
                    tipo, criterio, "", true, true,
                    "La estructura Salientes/Entrantes es de tráfico y "
                            + "el objeto de consulta declarado es Coordenadas/Celdas. Se importa "
                            + "automáticamente en OTRAS FUENTES y no como sábana de abonado.");
        }
        return resultado(Perfil.EXCEL_NO_RECONOCIDO, Destino.DESCONOCIDO, TipoOtraFuente.OTRO,
                "", "", false, false, "No coincide con las familias XLSX reales verificadas.");
    }

    private TextoTemis leerCabeceraTemis(File archivo, Charset charset) throws IOException {
        TextoTemis meta = new TextoTemis();
        boolean sistema = false, reporte = false, encabezado = false;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                new FileInputStream(archivo), charset))) {
            String linea;
            int n = 0;
            while ((linea = br.readLine()) != null && n++ < 80) {
                String norm = normalizar(linea);
                if (norm.contains("SISTEMA TEMIS")) sistema = true;
                if (norm.contains("REPORTE DE TRAFICO")) reporte = true;
                if (norm.contains("FECHA EVENTO") && norm.contains("NRO A") && norm.contains("CELDA")) {
                    encabezado = true;
                }
                int dosPuntos = linea.indexOf(':');
                if (dosPuntos > 0) {
                    String clave = normalizar(linea.substring(0, dosPuntos));
                    String valor = linea.substring(dosPuntos + 1).trim();
                    if (clave.equals("CRITERIO")) meta.criterio = valor;
                    if (clave.equals("VALOR")) meta.valor = valor;
                }
                if (sistema && reporte && encabezado && !meta.criterio.isEmpty()) break;
            }
        }
        meta.formatoTemis = sistema && reporte && encabezado;
        return meta;
    }

    private MarcadoresBinarios buscarMarcadoresXls(File archivo) throws IOException {
        MarcadoresBinarios m = new MarcadoresBinarios();
        m.resultadoTrafico = contieneTextoBinario(archivo, "Resultado de Trafico");
        m.datosTecnicos = contieneTextoBinario(archivo, "Datos Tecnicos");
        m.criterioBusqueda = contieneTextoBinario(archivo, "Criterio de Busqueda");
        m.rutaCelda = contieneTextoBinario(archivo, "Ruta Celda");
        m.resultadoTitularidad = contieneTextoBinario(archivo, "Resultado Titularidad");
        detectarCriterioBinarioXls(archivo, m);
        return m;
    }

    /**
     * Recorre por bloques el binario del XLS como ISO-8859-1 y registra el criterio
     * declarado por la consulta, independientemente del nombre del adjunto.
     */
    private void detectarCriterioBinarioXls(File archivo, MarcadoresBinarios m) throws IOException {
        if (archivo == null || m == null) return;
        final int bloque = 64 * 1024;
        final int cola = 4 * 1024;
        byte[] buffer = new byte[bloque];
        byte[] previo = new byte[0];
        try (InputStream in = new BufferedInputStream(new FileInputStream(archivo))) {
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos == 0) continue;
                byte[] combinado = new byte[previo.length + leidos];
                System.arraycopy(previo, 0, combinado, 0, previo.length);
                System.arraycopy(buffer, 0, combinado, previo.length, leidos);
                registrarCriterioBinarioXls(m, convertirBinarioATextoNormalizado(combinado));
                if (m.criterioAbonado || m.criterioOtraFuente) return;
                int conservar = Math.min(cola, combinado.length);
                previo = new byte[conservar];
                System.arraycopy(combinado, combinado.length - conservar, previo, 0, conservar);
            }
        }
    }

    private String convertirBinarioATextoNormalizado(byte[] datos) {
        if (datos == null || datos.length == 0) return "";
        String bruto = new String(datos, StandardCharsets.ISO_8859_1);
        StringBuilder limpio = new StringBuilder(bruto.length());
        for (int i = 0; i < bruto.length(); i++) {
            char c = bruto.charAt(i);
            if (c == '\u0000') continue;
            limpio.append((Character.isISOControl(c) && !Character.isWhitespace(c)) ? ' ' : c);
        }
        String normalizado = normalizar(limpio.toString());
        return normalizado.replaceAll("\\s+", " ");
    }

    private void registrarCriterioBinarioXls(MarcadoresBinarios m, String texto) {
        if (m == null || texto == null || texto.isEmpty()) return;
        Matcher matcher = Pattern.compile(
                "(?:FILTRO|CRITERIO)\\s*:?\\s*(RUTA\\s+CELDA|COORDENADAS?|CELDA|IMEI|IMSI|"
                        + "ANI[_\\s-]*ORIGEN|ANI[_\\s-]*DESTINO|MSISDN|ABONADO|LINEA|NUMERO|NRO)\\b",
                Pattern.CASE_INSENSITIVE).matcher(texto);
        while (matcher.find()) {
            String valor = normalizar(matcher.group(1)).replaceAll("[_\\s-]+", " ").trim();
            if ("RUTA CELDA".equals(valor) || valor.startsWith("COORDENADA")
                    || "CELDA".equals(valor) || "IMEI".equals(valor) || "IMSI".equals(valor)) {
                m.criterioOtraFuente = true;
                m.criterioOtraFuenteDetectado = valor.startsWith("COORDENADA") ? "COORDENADAS" : valor;
                return;
            }
            if ("ANI ORIGEN".equals(valor)) {
                m.criterioAbonado = true;
                m.criterioAbonadoDetectado = "ANI_ORIGEN";
                return;
            }
            if ("ANI DESTINO".equals(valor)) {
                m.criterioAbonado = true;
                m.criterioAbonadoDetectado = "ANI_DESTINO";
                return;
            }
            if ("MSISDN".equals(valor) || "ABONADO".equals(valor) || "LINEA".equals(valor)
                    || "NUMERO".equals(valor) || "NRO".equals(valor)) {
                m.criterioAbonado = true;
                m.criterioAbonadoDetectado = valor;
                return;
            }
        }
    }

    private boolean contieneTextoBinario(File archivo, String texto) throws IOException {
        byte[][] patrones = new byte[][]{
                texto.getBytes(StandardCharsets.UTF_16LE),
                texto.getBytes(StandardCharsets.ISO_8859_1)
        };
        final int bloque = 64 * 1024;
        final int cola = Math.max(256, texto.length() * 4);
        byte[] buffer = new byte[bloque];
        byte[] previo = new byte[0];
        try (InputStream in = new BufferedInputStream(new FileInputStream(archivo))) {
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos == 0) continue;
                byte[] combinado = new byte[previo.length + leidos];
                System.arraycopy(previo, 0, combinado, 0, previo.length);
                System.arraycopy(buffer, 0, combinado, previo.length, leidos);
                for (byte[] patron : patrones) {
                    if (indiceDe(combinado, patron) >= 0) return true;
                }
                int conservar = Math.min(cola, combinado.length);
                previo = new byte[conservar];
                System.arraycopy(combinado, combinado.length - conservar, previo, 0, conservar);
            }
        }
        return false;
    }

    private static int indiceDe(byte[] datos, byte[] patron) {
        if (datos == null || patron == null || patron.length == 0 || datos.length < patron.length) {
            return -1;
        }
        for (int i = 0; i <= datos.length - patron.length; i++) {
            boolean coincide = true;
            for (int j = 0; j < patron.length; j++) {
                if (datos[i + j] != patron[j]) { coincide = false; break; }
            }
            if (coincide) return i;
        }
        return -1;
    }

    private Set<String> leerNombresHojasXlsx(File archivo) throws IOException {
        Set<String> hojas = new LinkedHashSet<>();
        try (ZipFile zip = new ZipFile(archivo, StandardCharsets.UTF_8)) {
            ZipEntry entry = zip.getEntry("xl/workbook.xml");
            if (entry == null) return hojas;
            String xml = leerEntradaLimitada(zip, entry, 2 * 1024 * 1024);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile(
                    "<(?:[A-Za-z0-9_]+:)?sheet\\b[^>]*\\bname=\"([^\"]+)\"",
                    java.util.regex.Pattern.CASE_INSENSITIVE).matcher(xml);
            while (m.find()) {
                String nombre = m.group(1);
                if (nombre != null && !nombre.trim().isEmpty()) {
                    hojas.add(desescaparXml(nombre.trim()));
                }
            }
        }
        return hojas;
    }

    private MarcadoresXlsx buscarMarcadoresXlsx(File archivo) throws IOException {
        MarcadoresXlsx m = new MarcadoresXlsx();
        try (ZipFile zip = new ZipFile(archivo, StandardCharsets.UTF_8)) {
            ZipEntry shared = zip.getEntry("xl/sharedStrings.xml");
            if (shared != null) {
                buscarTextoEntrada(zip, shared, texto -> {
                    registrarMarcadoresXlsx(m, texto);
                    return false;
                });
            }
            // Se omiten las hojas que superan el tama\u00f1o m\u00e1ximo de inspecci\u00f3n.
            for (java.util.Enumeration<? extends ZipEntry> entradas = zip.entries();
                    entradas.hasMoreElements();) {
                ZipEntry entry = entradas.nextElement();
                if (entry == null || entry.isDirectory()) continue;
                String nombre = entry.getName();
                if (nombre == null || !nombre.startsWith("xl/worksheets/sheet")
                        || !nombre.endsWith(".xml")) continue;
                long tamano = entry.getSize();
                if (tamano > 1024L * 1024L) continue;
                try {
                    String xml = leerEntradaLimitada(zip, entry, 1024 * 1024);
                    registrarMarcadoresXlsx(m, xml);
                } catch (java.io.IOException omitirHoja) {
                    // No convertir una hoja auxiliar ilegible en una falsa negativa del modelo.
                }
            }
        }
        return m;
    }

    private void registrarMarcadoresXlsx(MarcadoresXlsx m, String texto) {
        if (m == null || texto == null || texto.isEmpty()) return;
        String textoPlano = texto.replaceAll("<[^>]+>", " ");
        String n = normalizar(desescaparXml(textoPlano));
        if (n.contains("COORDENADAS")) m.coordenadas = true;
        if (n.contains("CELDAS")) m.celdas = true;
        if (n.contains("LINEA") || n.contains("LINEA MOVIL")) m.linea = true;
        if (n.contains("CLARO")) m.claro = true;
        if (contieneCriterio(n, "RUTA CELDA")) {
            m.criterioOtraFuente = true;
            m.criterioOtraFuenteDetectado = "RUTA CELDA";
        } else if (contieneCriterio(n, "COORDENADAS")) {
            m.criterioOtraFuente = true;
            m.criterioOtraFuenteDetectado = "COORDENADAS";
        } else if (contieneCriterio(n, "CELDA")) {
            m.criterioOtraFuente = true;
            m.criterioOtraFuenteDetectado = "CELDA";
        } else if (contieneCriterio(n, "IMEI")) {
            m.criterioOtraFuente = true;
            m.criterioOtraFuenteDetectado = "IMEI";
        } else if (contieneCriterio(n, "IMSI")) {
            m.criterioOtraFuente = true;
            m.criterioOtraFuenteDetectado = "IMSI";
        }
        if (contieneCriterio(n, "ANI ORIGEN")) {
            m.criterioAbonado = true;
            m.criterioAbonadoDetectado = "ANI_ORIGEN";
        } else if (contieneCriterio(n, "ANI DESTINO")) {
            m.criterioAbonado = true;
            m.criterioAbonadoDetectado = "ANI_DESTINO";
        } else if (contieneCriterio(n, "MSISDN")) {
            m.criterioAbonado = true;
            m.criterioAbonadoDetectado = "MSISDN";
        } else if (contieneCriterio(n, "ABONADO")) {
            m.criterioAbonado = true;
            m.criterioAbonadoDetectado = "ABONADO";
        } else if (contieneCriterio(n, "LINEA")) {
            m.criterioAbonado = true;
            m.criterioAbonadoDetectado = "LINEA";
        } else if (contieneCriterio(n, "NUMERO")) {
            m.criterioAbonado = true;
            m.criterioAbonadoDetectado = "NUMERO";
        } else if (contieneCriterio(n, "NRO")) {
            m.criterioAbonado = true;
            m.criterioAbonadoDetectado = "NRO";
        }
    }

    private boolean contieneCriterio(String texto, String valor) {
        if (texto == null || valor == null) return false;
        String t = texto.replaceAll("\\s+", " ");
        String v = normalizar(valor);
        return t.contains("FILTRO: " + v) || t.contains("FILTRO " + v)
                || t.contains("CRITERIO: " + v) || t.contains("CRITERIO " + v);
    }

    @FunctionalInterface
    private interface ReceptorTexto { boolean recibir(String texto); }

    private void buscarTextoEntrada(ZipFile zip, ZipEntry entry, ReceptorTexto receptor)
            throws IOException {
        final int bloque = 64 * 1024;
        final int cola = 512;
        byte[] buffer = new byte[bloque];
        byte[] previo = new byte[0];
        try (InputStream in = new BufferedInputStream(zip.getInputStream(entry))) {
            int leidos;
            while ((leidos = in.read(buffer)) >= 0) {
                if (leidos == 0) continue;
                byte[] combinado = new byte[previo.length + leidos];
                System.arraycopy(previo, 0, combinado, 0, previo.length);
                System.arraycopy(buffer, 0, combinado, previo.length, leidos);
                if (receptor.recibir(new String(combinado, StandardCharsets.UTF_8))) return;
                int conservar = Math.min(cola, combinado.length);
                previo = new byte[conservar];
                System.arraycopy(combinado, combinado.length - conservar, previo, 0, conservar);
            }
        }
    }

    private String leerEntradaLimitada(ZipFile zip, ZipEntry entry, int max) throws IOException {
        byte[] buffer = new byte[8192];
        StringBuilder sb = new StringBuilder();
        int total = 0;
        try (InputStream in = zip.getInputStream(entry)) {
            int n;
            while ((n = in.read(buffer)) >= 0) {
                if (n == 0) continue;
                total += n;
                if (total > max) {
                    throw new IOException("workbook.xml excede el límite seguro de inspección.");
                }
                sb.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    private static boolean contieneHoja(Set<String> hojas, String nombre) {
        String buscado = normalizar(nombre);
        for (String hoja : hojas) if (normalizar(hoja).equals(buscado)) return true;
        return false;
    }

    private static boolean contienePrefijoHoja(Set<String> hojas, String prefijo) {
        String buscado = normalizar(prefijo);
        for (String hoja : hojas) if (normalizar(hoja).startsWith(buscado)) return true;
        return false;
    }

    private static String atributoXml(String tag, String atributo) {
        String patron = atributo + "=\"";
        int p = tag.indexOf(patron);
        if (p < 0) return "";
        int desde = p + patron.length();
        int hasta = tag.indexOf('"', desde);
        return hasta < 0 ? "" : tag.substring(desde, hasta);
    }

    private static String desescaparXml(String s) {
        return s.replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&lt;", "<").replace("&gt;", ">");
    }

    private static Resultado resultado(Perfil perfil, Destino destino, TipoOtraFuente tipo,
            String criterio, String valor, boolean reconocido, boolean automatico, String detalle) {
        return new Resultado(perfil, destino, tipo, criterio, valor, reconocido, automatico, detalle);
    }

    private static String extension(File archivo) {
        String nombre = archivo == null ? "" : archivo.getName();
        int p = nombre.lastIndexOf('.');
        return p < 0 || p + 1 >= nombre.length()
                ? "" : nombre.substring(p + 1).trim().toLowerCase(Locale.ROOT);
    }

    private static String normalizar(String valor) {
        if (valor == null) return "";
        String n = Normalizer.normalize(valor, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toUpperCase(Locale.ROOT).replace('_', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String seguro(String valor) { return valor == null ? "" : valor.trim(); }

    private static String mensaje(Throwable ex) {
        if (ex == null) return "Error no identificado.";
        String m = ex.getMessage();
        return m == null || m.trim().isEmpty() ? ex.getClass().getSimpleName() : m.trim();
    }

    private static final class TextoTemis {
        private boolean formatoTemis;
        private String criterio = "";
        private String valor = "";
    }

    private static final class MarcadoresBinarios {
        private boolean resultadoTrafico;
        private boolean datosTecnicos;
        private boolean criterioBusqueda;
        private boolean rutaCelda;
        private boolean resultadoTitularidad;
        private boolean criterioAbonado;
        private boolean criterioOtraFuente;
        private String criterioAbonadoDetectado = "";
        private String criterioOtraFuenteDetectado = "";
        private boolean completo() {
            return resultadoTitularidad
                    || (resultadoTrafico && datosTecnicos && criterioBusqueda
                    && (criterioAbonado || criterioOtraFuente || rutaCelda));
        }
    }

    private static final class MarcadoresXlsx {
        private boolean coordenadas;
        private boolean celdas;
        private boolean linea;
        private boolean claro;
        private boolean criterioAbonado;
        private boolean criterioOtraFuente;
        private String criterioAbonadoDetectado = "";
        private String criterioOtraFuenteDetectado = "";
        private boolean suficiente() {
            return criterioAbonado || criterioOtraFuente
                    || ((coordenadas || celdas) && linea && claro);
        }
    }

    private static final java.nio.charset.Charset WINDOWS_1252 =
            java.nio.charset.Charset.forName("windows-1252");
}
