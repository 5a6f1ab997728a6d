/*
 * Plans an import by turning a list of selected files and folders into an ordered list of sources
 * to import, plus the paths that were left out. planificar first drops missing entries and any
 * entry that lies inside another selected folder. It then sends each remaining root through
 * planificarEntradaRaiz, which sorts folders into CD, subscriber, Audio/SMS or generic types and
 * hands them to a matching traversal. All traversals share three collections: the sources map, the
 * omitted set and the visited set. Paths are compared by a lowercased canonical key.
 */
package Mibelio;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PlanificadorImportacionRecursiva {

    /**
     * planificar fills the two private lists directly. The getters return new copies, so changes a
     * caller makes to them never reach this result, while the counts read the live sizes.
     */
    public static final class ResultadoPlanificacion {
        private final List<File> fuentes = new ArrayList<>();
        private final List<String> elementosOmitidos = new ArrayList<>();

        public List<File> getFuentes() {
            return new ArrayList<>(fuentes);
        }

        public List<String> getElementosOmitidos() {
            return new ArrayList<>(elementosOmitidos);
        }

        public int getCantidadFuentes() {
            return fuentes.size();
        }

        public int getCantidadOmitidos() {
            return elementosOmitidos.size();
        }
    }

    /**
     * A null or empty list returns an empty result at once, without touching the file system.
     */
    public ResultadoPlanificacion planificar(List<File> entradas) {
        ResultadoPlanificacion resultado = new ResultadoPlanificacion();

        if (entradas == null || entradas.isEmpty()) {
            return resultado;
        }

        // The LinkedHashMap keeps one source per canonical key in first-seen order. The omitted
        // set drops repeated paths. visitados stops a folder from being planned twice when two
        // traversals reach it.
        Map<String, File> fuentes = new LinkedHashMap<>();
        Set<String> omitidos = new LinkedHashSet<>();
        Set<String> visitados = new LinkedHashSet<>();

        // Overlapping selections are removed before any traversal, so a folder picked inside
        // another picked folder is not planned again as a separate root.
        List<File> entradasEfectivas = depurarEntradasSolapadas(entradas);
        for (File entrada : entradasEfectivas) {
            planificarEntradaRaiz(entrada, fuentes, omitidos, visitados);
        }

        resultado.fuentes.addAll(fuentes.values());
        resultado.elementosOmitidos.addAll(omitidos);
        return resultado;
    }

    /**
     * Runs two passes. The first drops null and nonexistent entries; the second compares every
     * pair, so the cost grows with the square of the input size. For example, with /datos and
     * /datos/caso1/a.pdf both selected, only /datos is kept.
     */
    private List<File> depurarEntradasSolapadas(List<File> entradas) {
        List<File> validas = new ArrayList<>();
        if (entradas == null) {
            return validas;
        }

        for (File entrada : entradas) {
            if (entrada == null || !entrada.exists()) {
                continue;
            }
            validas.add(entrada);
        }

        List<File> resultado = new ArrayList<>();
        for (File candidata : validas) {
            boolean contenidaEnOtraSeleccion = false;
            String rutaCandidata = claveCanonica(candidata);

            for (File posiblePadre : validas) {
                // A candidate is never its own parent, and plain files can never contain another
                // entry.
                if (posiblePadre == null || posiblePadre.equals(candidata) || !posiblePadre.isDirectory()) {
                    continue;
                }

                String rutaPadre = claveCanonica(posiblePadre);
                // The separator is added so that sibling names sharing a prefix don't match:
                // parent /datos/caso1 gives the prefix /datos/caso1/, which /datos/caso10/x.txt
                // does not start with.
                String prefijo = rutaPadre.endsWith(File.separator) ? rutaPadre : rutaPadre + File.separator;
                if (rutaCandidata.startsWith(prefijo)) {
                    contenidaEnOtraSeleccion = true;
                    break;
                }
            }

            if (!contenidaEnOtraSeleccion) {
                resultado.add(candidata);
            }
        }

        return resultado;
    }

    /**
     * The checks run in a fixed order: CD, then subscriber folder, then Audio/SMS, then generic. A
     * folder that fits several types gets only the first, so a folder named Audio that holds
     * DatosCausa.txt is treated as a CD.
     */
    private void planificarEntradaRaiz(File entrada,
            Map<String, File> fuentes,
            Set<String> omitidos,
            Set<String> visitados) {

        if (entrada == null || !entrada.exists()) {
            return;
        }

        String clave = claveCanonica(entrada);
        // This is the only place visitados is checked. The complement traversals therefore route
        // nested folders through this method, so each is planned at most once.
        if (!visitados.add(clave)) {
            return;
        }

        if (entrada.isFile()) {
            if (esArchivoImportable(entrada)) {
                agregarFuente(entrada, fuentes);
            } else {
                omitidos.add(entrada.getAbsolutePath());
            }
            return;
        }

        // Anything that is neither a regular file nor a directory is listed as omitted.
        if (!entrada.isDirectory()) {
            omitidos.add(entrada.getAbsolutePath());
            return;
        }

        // A special folder is registered whole as a single source. The complement walk that
        // follows only picks up extra files and nested folders that the folder source does not
        // cover.
        if (esCarpetaCD(entrada)) {
            agregarFuente(entrada, fuentes);
            recorrerComplementosCarpetaCD(entrada, fuentes, omitidos, visitados);
            return;
        }

        if (esCarpetaAbonadoAudioSms(entrada)) {
            agregarFuente(entrada, fuentes);
            recorrerComplementosCarpetaAbonadoModelo(entrada, fuentes, omitidos, visitados);
            return;
        }

        if (esCarpetaAudioOSms(entrada)) {
            agregarFuente(entrada, fuentes);
            recorrerComplementosCarpetaEspecial(entrada, fuentes, omitidos, visitados);
            return;
        }

        // Carpeta genérica con contenido mixto:
        // puede contener .txt, Excel, PDF y subcarpetas autónomas dentro del mismo
        // árbol.
        if (contieneTxtGenerico(entrada)) {
            // A generic folder becomes a source only when its generic subtree holds a .txt without
            // a recognized real profile. Such files are not added one by one during the mixed
            // traversal.
            agregarFuente(entrada, fuentes);
        }

        // The mixed traversal runs whether or not the folder was registered, so importable
        // non-.txt files and special subfolders are still found.
        recorrerContenidoMixtoCarpetaGenerica(entrada, fuentes, omitidos, visitados);
    }

    /**
     * Children are classified in the same order as in planificarEntradaRaiz. Generic subfolders
     * are recursed into directly: they skip the visitados check and are not registered as sources
     * themselves.
     */
    private void recorrerContenidoMixtoCarpetaGenerica(File carpeta,
            Map<String, File> fuentes,
            Set<String> omitidos,
            Set<String> visitados) {
        for (File hijo : listarOrdenado(carpeta)) {
            if (hijo == null || !hijo.exists()) {
                continue;
            }

            if (hijo.isFile()) {
                if (esTxt(hijo)) {
                    // A .txt whose profile maps to a real destination becomes its own source. Any
                    // other .txt, metadata included, is skipped without being listed as omitted.
                    if (esTxtConDestinoReal(hijo)) {
                        agregarFuente(hijo, fuentes);
                        continue;
                    }
                    continue;
                }

                if (esArchivoImportable(hijo)) {
                    agregarFuente(hijo, fuentes);
                } else {
                    omitidos.add(hijo.getAbsolutePath());
                }
                continue;
            }

            // Entries that are neither files nor folders are skipped silently here, whereas at the
            // root they are listed as omitted.
            if (!hijo.isDirectory()) {
                continue;
            }

            if (esCarpetaCD(hijo)) {
                agregarFuente(hijo, fuentes);
                recorrerComplementosCarpetaCD(hijo, fuentes, omitidos, visitados);
                continue;
            }

            if (esCarpetaAbonadoAudioSms(hijo)) {
                agregarFuente(hijo, fuentes);
                recorrerComplementosCarpetaAbonadoModelo(hijo, fuentes, omitidos, visitados);
                continue;
            }

            if (esCarpetaAudioOSms(hijo)) {
                agregarFuente(hijo, fuentes);
                recorrerComplementosCarpetaEspecial(hijo, fuentes, omitidos, visitados);
                continue;
            }

            // Subcarpeta genérica: se recorre recursivamente.
            recorrerContenidoMixtoCarpetaGenerica(hijo, fuentes, omitidos, visitados);
        }
    }

    /**
     * The subscriber folder is already a source, so its Audio and SMS subfolders are skipped.
     * Metadata files are ignored, other files are added or omitted by extension, and any other
     * folder is planned as a new root.
     */
    private void recorrerComplementosCarpetaAbonadoModelo(File carpetaAbonado,
            Map<String, File> fuentes,
            Set<String> omitidos,
            Set<String> visitados) {

        for (File hijo : listarOrdenado(carpetaAbonado)) {
            if (hijo == null || !hijo.exists()) {
                continue;
            }

            if (hijo.isDirectory()
                    && (hijo.getName().equalsIgnoreCase("Audio") || hijo.getName().equalsIgnoreCase("SMS"))) {
                continue;
            }

            if (hijo.isFile()) {
                if (esArchivoMetadata(hijo)) {
                    continue;
                }
                if (esArchivoImportable(hijo)) {
                    agregarFuente(hijo, fuentes);
                } else {
                    omitidos.add(hijo.getAbsolutePath());
                }
            } else if (hijo.isDirectory()) {
                planificarEntradaRaiz(hijo, fuentes, omitidos, visitados);
            }
        }
    }

    /**
     * .txt files, metadata included, are skipped because the Audio/SMS folder source covers them.
     * Other importable files become separate sources.
     */
    private void recorrerComplementosCarpetaEspecial(File carpetaEspecial,
            Map<String, File> fuentes,
            Set<String> omitidos,
            Set<String> visitados) {

        for (File hijo : listarOrdenado(carpetaEspecial)) {
            if (hijo == null || !hijo.exists()) {
                continue;
            }

            if (hijo.isFile()) {
                if (esTxt(hijo)) {
                    continue;
                }
                if (esArchivoImportable(hijo)) {
                    agregarFuente(hijo, fuentes);
                } else {
                    omitidos.add(hijo.getAbsolutePath());
                }
            } else if (hijo.isDirectory()) {
                planificarEntradaRaiz(hijo, fuentes, omitidos, visitados);
            }
        }
    }

    /**
     * Works in two passes over the sorted listing. Pass one marks each child folder that has an
     * Audio or SMS subfolder. This test is looser than esCarpetaAbonadoAudioSms, so a marked
     * folder may hold other content. Marked folders are not added as sources, since the CD source
     * covers them; only their extras are walked.
     */
    private void recorrerComplementosCarpetaCD(File carpetaCD,
            Map<String, File> fuentes,
            Set<String> omitidos,
            Set<String> visitados) {

        Set<String> carpetasAbonado = new LinkedHashSet<>();
        for (File posibleAbonado : listarOrdenado(carpetaCD)) {
            if (posibleAbonado == null || !posibleAbonado.isDirectory()) {
                continue;
            }

            File audio = new File(posibleAbonado, "Audio");
            File sms = new File(posibleAbonado, "SMS");
            if ((audio.exists() && audio.isDirectory())
                    || (sms.exists() && sms.isDirectory())) {
                carpetasAbonado.add(claveCanonica(posibleAbonado));
            }
        }

        for (File hijo : listarOrdenado(carpetaCD)) {
            if (hijo == null || !hijo.exists()) {
                continue;
            }

            if (hijo.isFile()) {
                // DatosCausa.txt and datos.txt are skipped. Any other .txt directly in the CD
                // counts as importable and is added on its own.
                if (esArchivoMetadata(hijo)) {
                    continue;
                }
                if (esArchivoImportable(hijo)) {
                    agregarFuente(hijo, fuentes);
                } else {
                    omitidos.add(hijo.getAbsolutePath());
                }
                continue;
            }

            if (!hijo.isDirectory()) {
                continue;
            }

            if (carpetasAbonado.contains(claveCanonica(hijo))) {
                recorrerComplementosAbonadoCD(hijo, fuentes, omitidos, visitados);
                continue;
            }

            planificarEntradaRaiz(hijo, fuentes, omitidos, visitados);
        }
    }

    /**
     * Same rules as the subscriber-folder walk, but used for subscriber folders found inside a CD:
     * Audio and SMS are skipped and other folders are planned as new roots.
     */
    private void recorrerComplementosAbonadoCD(File carpetaAbonado,
            Map<String, File> fuentes,
            Set<String> omitidos,
            Set<String> visitados) {

        for (File hijo : listarOrdenado(carpetaAbonado)) {
            if (hijo == null || !hijo.exists()) {
                continue;
            }

            if (hijo.isDirectory()
                    && (hijo.getName().equalsIgnoreCase("Audio") || hijo.getName().equalsIgnoreCase("SMS"))) {
                continue;
            }

            if (hijo.isFile()) {
                if (esArchivoMetadata(hijo)) {
                    continue;
                }
                if (esArchivoImportable(hijo)) {
                    agregarFuente(hijo, fuentes);
                } else {
                    omitidos.add(hijo.getAbsolutePath());
                }
                continue;
            }

            if (hijo.isDirectory()) {
                planificarEntradaRaiz(hijo, fuentes, omitidos, visitados);
            }
        }
    }

    /**
     * Depth-first search that returns at the first match. CD, subscriber and Audio/SMS subfolders
     * are not searched. The profile detector runs on each candidate .txt, so a folder holding
     * notas.txt with no recognized profile yields true.
     */
    private boolean contieneTxtGenerico(File carpeta) {
        if (carpeta == null || !carpeta.exists() || !carpeta.isDirectory()) {
            return false;
        }

        for (File hijo : listarOrdenado(carpeta)) {
            if (hijo == null || !hijo.exists()) {
                continue;
            }

            if (hijo.isFile()) {
                if (esTxt(hijo) && !esArchivoMetadata(hijo)) {
                    if (!esTxtConDestinoReal(hijo)) {
                        return true;
                    }
                }
                continue;
            }

            if (!hijo.isDirectory()) {
                continue;
            }

            if (esCarpetaCD(hijo) || esCarpetaAbonadoAudioSms(hijo) || esCarpetaAudioOSms(hijo)) {
                continue;
            }

            if (contieneTxtGenerico(hijo)) {
                return true;
            }
        }

        return false;
    }

    /**
     * putIfAbsent keeps the first File seen for a key. Later paths that resolve to the same key
     * are ignored and keep no place in the order.
     */
    private void agregarFuente(File fuente, Map<String, File> fuentes) {
        if (fuente == null || !fuente.exists()) {
            return;
        }
        fuentes.putIfAbsent(claveCanonica(fuente), fuente);
    }

    /**
     * The suffix test ignores case, so Informe.PDF is accepted and tabla.csv is not. Metadata
     * names such as datos.txt also pass; callers filter those out first.
     */
    private boolean esArchivoImportable(File archivo) {
        if (archivo == null || !archivo.isFile()) {
            return false;
        }

        String nombre = archivo.getName().toLowerCase(Locale.ROOT);
        return nombre.endsWith(".txt")
            || nombre.endsWith(".xls")
            || nombre.endsWith(".xlsx")
            || nombre.endsWith(".pdf");
    }

    /**
     * Metadata files are rejected before the detector runs. A file qualifies only when its profile
     * is recognized and classed as subscriber or other source.
     */
    private boolean esTxtConDestinoReal(File archivo) {
        if (!esTxt(archivo) || esArchivoMetadata(archivo)) {
            return false;
        }

        DetectorPerfilFuenteReal.Resultado perfil = new DetectorPerfilFuenteReal().detectar(archivo);
        if (!perfil.isPerfilRealReconocido()) {
            return false;
        }

        return perfil.esAbonado() || perfil.esOtraFuente();
    }

    private boolean esTxt(File archivo) {
        return archivo != null
            && archivo.isFile()
            && archivo.getName().toLowerCase(Locale.ROOT).endsWith(".txt");
    }

    /**
     * Any folder not named Audio or SMS, or any importable non-metadata file, rules the folder
     * out. At least one Audio/SMS folder is required. For example, Audio plus datos.txt gives
     * true, Audio plus llamadas.xlsx gives false, and an empty folder gives false.
     */
    private boolean esCarpetaAbonadoAudioSms(File carpeta) {
        if (carpeta == null || !carpeta.isDirectory()) {
            return false;
        }

        boolean tieneAudioSms = false;
        for (File hijo : listarOrdenado(carpeta)) {
            if (hijo == null || !hijo.exists()) {
                continue;
            }

            if (hijo.isDirectory()) {
                if (!hijo.getName().equalsIgnoreCase("Audio") && !hijo.getName().equalsIgnoreCase("SMS")) {
                    return false;
                }
                tieneAudioSms = true;
                continue;
            }

            if (hijo.isFile() && !esArchivoMetadata(hijo) && esArchivoImportable(hijo)) {
                return false;
            }
        }

        return tieneAudioSms;
    }

    /**
     * Only the name is checked, ignoring case; the contents are not examined.
     */
    private boolean esCarpetaAudioOSms(File carpeta) {
        if (carpeta == null || !carpeta.isDirectory()) {
            return false;
        }
        return carpeta.getName().equalsIgnoreCase("Audio")
            || carpeta.getName().equalsIgnoreCase("SMS");
    }

    /**
     * The marker must be a regular file sitting directly in the folder; it is looked up by this
     * exact name.
     */
    private boolean esCarpetaCD(File carpeta) {
        if (carpeta == null || !carpeta.isDirectory()) {
            return false;
        }
        File datosCausa = new File(carpeta, "DatosCausa.txt");
        return datosCausa.exists() && datosCausa.isFile();
    }

    private boolean esDatosCausa(File archivo) {
        return archivo != null
            && archivo.isFile()
            && archivo.getName().equalsIgnoreCase("DatosCausa.txt");
    }

    /**
     * The name is trimmed and lowercased first, so " Datos.TXT" counts as metadata.
     */
    private boolean esArchivoMetadata(File archivo) {
        if (archivo == null || !archivo.isFile()) {
            return false;
        }

        String nombre = archivo.getName().trim().toLowerCase(Locale.ROOT);
        return nombre.equals("datoscausa.txt")
            || nombre.equals("datos.txt");
    }

    /**
     * Sorting by name, ignoring case, gives a stable visit order and therefore a stable order of
     * sources and omissions. A null result from listFiles becomes an empty array.
     */
    private File[] listarOrdenado(File carpeta) {
        if (carpeta == null || !carpeta.isDirectory()) {
            return new File[0];
        }

        File[] hijos = carpeta.listFiles();
        if (hijos == null || hijos.length == 0) {
            return new File[0];
        }

        Arrays.sort(hijos, Comparator.comparing(File::getName, String.CASE_INSENSITIVE_ORDER));
        return hijos;
    }

    /**
     * The canonical form resolves . and .. and symbolic links, and lowercasing makes paths that
     * differ only in case share a key. If canonicalization throws, the absolute path is used
     * instead; null gives "".
     */
    private String claveCanonica(File archivo) {
        if (archivo == null) {
            return "";
        }

        try {
            return archivo.getCanonicalPath().toLowerCase(Locale.ROOT);
        } catch (IOException ex) {
            return archivo.getAbsolutePath().toLowerCase(Locale.ROOT);
        }
    }
}
