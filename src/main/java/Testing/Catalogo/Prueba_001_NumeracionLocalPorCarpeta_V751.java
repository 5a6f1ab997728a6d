/*
 * Checks that every test source under Testing follows per-folder numbering, and that the CSV
 * catalog and the central runner list the same classes. It first finds the src root. It then walks
 * Testing once to fill two shared collections: the numbers used in each topic folder, and the
 * fully qualified class names. Those collections are checked for gaps, matched against each
 * catalog row, and then matched against the Caso entries in the runner source. Any mismatch throws
 * IllegalStateException, so the closing summary prints only when every check has passed.
 */
package Testing.Catalogo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class Prueba_001_NumeracionLocalPorCarpeta_V751 {
    private Prueba_001_NumeracionLocalPorCarpeta_V751() {}

    /**
     * Only names such as Prueba_007_Algo.java count as tests, and group 1 captures the three-digit
     * local number; every other file under Testing is skipped.
     */
    private static final Pattern NOMBRE = Pattern.compile("^Prueba_(\\d{3})_.+\\.java$");

    /**
     * An explicit beldelor.testing.src wins and must contain the catalog. Otherwise up to 12
     * ancestors are tried, each checked both as src itself and as a parent holding src.
     */
    private static Path localizarFuentes() throws IOException {
        String propiedad = System.getProperty("beldelor.testing.src", "").trim();
        if (!propiedad.isEmpty()) {
            Path p = Paths.get(propiedad).toAbsolutePath().normalize();
            if (Files.isRegularFile(p.resolve("Testing/catalogo_pruebas_751.csv"))) return p;
            throw new IOException("Carpeta src incorrecta: " + p);
        }
        Path actual = Paths.get("").toAbsolutePath().normalize();
        // Climbing stops early when getParent() returns null at the filesystem root.
        for (int i = 0; i < 12 && actual != null; i++, actual = actual.getParent()) {
            if (Files.isRegularFile(actual.resolve("Testing/catalogo_pruebas_751.csv"))) return actual;
            Path src = actual.resolve("src");
            if (Files.isRegularFile(src.resolve("Testing/catalogo_pruebas_751.csv"))) return src;
        }
        throw new IOException("No se localizó src. Definir -Dsimacel.testing.src=RUTA_SRC");
    }

    public static void main(String[] args) throws Exception {
        Path src = localizarFuentes();
        Path testing = src.resolve("Testing");
        Map<String, Set<Integer>> numeros = new HashMap<>();
        Set<String> clases = new HashSet<>();
        try (Stream<Path> recorrido = Files.walk(testing)) {
            for (Path archivo : (Iterable<Path>) recorrido.filter(Files::isRegularFile)::iterator) {
                Matcher m = NOMBRE.matcher(archivo.getFileName().toString());
                if (!m.matches()) continue;
                Path relativo = testing.relativize(archivo);
                // Tests must sit directly in Testing/<topic>/. For example,
                // Testing/Forense/Prueba_002_X.java gives the relative path
                // Forense/Prueba_002_X.java, which has two name elements, topic Forense, number 2
                // and class Testing.Forense.Prueba_002_X; files placed deeper or at top level are
                // rejected.
                if (relativo.getNameCount() != 2) throw new IllegalStateException("Prueba fuera de carpeta temática: " + relativo);
                String tema = relativo.getName(0).toString();
                int numero = Integer.parseInt(m.group(1));
                // Set.add returns false when the topic already holds this number, and that is how
                // a repeated number is detected.
                if (!numeros.computeIfAbsent(tema, k -> new HashSet<>()).add(numero))
                    throw new IllegalStateException("Número duplicado en " + tema + ": " + numero);
                String clase = "Testing." + relativo.toString()
                        .replace('\\', '.').replace('/', '.').replaceFirst("\\.java$", "");
                if (!clases.add(clase)) throw new IllegalStateException("Clase duplicada: " + clase);
            }
        }
        int total = 0;
        for (Map.Entry<String, Set<Integer>> e : numeros.entrySet()) {
            int cantidad = e.getValue().size();
            // The set holds exactly cantidad distinct numbers, so requiring each of 1..cantidad
            // forces it to equal 1..N. For {1, 2, 4} the size is 3, the number 3 is missing, and
            // the message names Prueba_003.
            for (int n = 1; n <= cantidad; n++) {
                if (!e.getValue().contains(n))
                    throw new IllegalStateException("Salto en " + e.getKey() + ": falta Prueba_" + String.format("%03d", n));
            }
            total += cantidad;
        }

        List<String> csv = Files.readAllLines(testing.resolve("catalogo_pruebas_751.csv"), StandardCharsets.UTF_8);
        Set<String> registradas = new HashSet<>();
        // Row 0 is treated as a header and skipped.
        for (String fila : csv.subList(1, csv.size())) {
            if (fila.isBlank()) continue;
            // The -1 limit keeps trailing empty fields, so a row whose last column is empty still
            // splits into five parts; only column 0 (topic), column 1 (number) and column 2
            // (class) are read.
            String[] partes = fila.split(";", -1);
            if (partes.length != 5) throw new IllegalStateException("Fila CSV incorrecta: " + fila);
            String fq = partes[2].trim();
            if (!clases.contains(fq) || !registradas.add(fq))
                throw new IllegalStateException("Clase no existente o duplicada en CSV: " + fq);
            String tema = partes[0].trim();
            int n = Integer.parseInt(partes[1].trim());
            if (!numeros.containsKey(tema) || !numeros.get(tema).contains(n)
                    || !fq.startsWith("Testing." + tema + ".Prueba_" + String.format("%03d", n) + "_"))
                throw new IllegalStateException("Número local distinto del catálogo: " + fq);
        }
        // Every registered class was already checked to exist, so equality here means no
        // discovered test is missing from the catalog.
        if (!clases.equals(registradas)) throw new IllegalStateException("Catálogo CSV incompleto");

        String codigo = Files.readString(testing.resolve("EjecutorCentralPruebas_V751.java"), StandardCharsets.UTF_8);
        Set<String> ejecutables = new HashSet<>();
        for (String linea : codigo.split("\n")) {
            if (linea.contains("c.add(new Caso(")) {
                // Splitting on double quotes puts the second string literal at index 3, e.g.
                // Testing.A.B in c.add(new Caso("id", "Testing.A.B", ...)).
                String[] partes = linea.split("\"");
                if (partes.length < 6) throw new IllegalStateException("Entrada inválida en el ejecutor: " + linea);
                String clase = partes[3];
                if (!ejecutables.add(clase)) throw new IllegalStateException("Entrada repetida en ejecutor: " + clase);
            }
        }
        if (!clases.equals(ejecutables))
            throw new IllegalStateException("Ejecutor central no coincide con las pruebas restauradas. Clases: "
                    + clases.size() + ", ejecutables: " + ejecutables.size());
        System.out.println("NUMERACIÓN LOCAL: OK " + total + " pruebas en "
                + numeros.size() + " carpetas; del 001 al N en cada una; catálogo y ejecutor coinciden.");
    }
}
