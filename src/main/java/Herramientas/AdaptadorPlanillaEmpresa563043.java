/*
 * Reads a workbook with "Salientes" and "Entrantes" sheets and turns each dated data row into a
 * FilaBeldelor with normalized times, duration, cell location and subscriber tags. adaptar drives
 * the flow: it finds each header row by keyword scoring, optionally asking the user through a
 * dialog, and maps header names to column indexes. It then gathers client numbers from a client
 * sheet, reads both traffic sheets into one buffer, sorts it by time and numbers the rows before
 * wrapping them in a ResultadoAdaptacion. Rows with no readable start date are counted and
 * reported as warnings instead of being converted. Phone numbers are matched through a digit-only
 * key that drops international and country prefixes.
 */
package Herramientas;

import java.io.File;
import java.io.FileInputStream;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import Herramientas.AdaptadorPlanillaOperador.FilaBeldelor;
import Herramientas.AdaptadorPlanillaOperador.FuenteAsociacionAbonado;
import Herramientas.AdaptadorPlanillaOperador.MetadatosConsulta;
import Herramientas.AdaptadorPlanillaOperador.OrigenDeteccionAbonado;
import Herramientas.AdaptadorPlanillaOperador.ResultadoAdaptacion;
import Herramientas.AdaptadorPlanillaOperador.TipoResultado;

/**
 * Adaptador específico para el formato operativo que usa dos hojas independientes:
 * 'Salientes' y 'Entrantes'.
 *
 * <p>La clase aplica detección por encabezados, extracción defensiva de campos y
 * salida normalizada compatible con el resto del flujo comparativo de BELDELOR.</p>
 */
public class AdaptadorPlanillaEmpresa563043 {
	/**
	 * AUTO fails when a header row cannot be detected, while ASISTIDO asks the user through a
	 * dialog for the header row of both sheets.
	 */
	public static enum Modo{
		AUTO,
		ASISTIDO
	}
	
	/**
	* Detecta si el libro posee la estructura reconocible de la planilla empresa 563043, basada en pares de hojas `Salientes` y `Entrantes`.
	* Criterio: ambas hojas deben existir y tener encabezados válidos dentro de las primeras filas.
	* @param archivoExcel Archivo Excel origen.
	* @return Verdadero si el archivo cumple la estructura requerida; falso si no se cumple
	* o si ocurre un error durante la apertura o el análisis.
	*/
	public static boolean esPlanillaEmpresa563043(File archivoExcel) {
		// Both streams are closed by try-with-resources, and any failure while opening or scoring
		// counts as a non-match instead of propagating.
		try (FileInputStream fis = new FileInputStream(archivoExcel);
			Workbook wb = WorkbookFactory.create(fis)) {
			Sheet sSal = wb.getSheet("Salientes");
			Sheet sEnt = wb.getSheet("Entrantes");
			if (sSal == null || sEnt == null)
				return false;
			// Only the first 121 rows (indexes 0 to 120) are scored, so a header placed lower than
			// that makes the file unrecognized.
			int hSal = encontrarFilaHeader(sSal, 120);
			int hEnt = encontrarFilaHeader(sEnt, 120);
			return hSal >= 0 && hEnt >= 0;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Adapta la información origen al formato preliminar compatible con el motor de análisis.
	 *
	 * @param archivoExcel Archivo Excel de entrada.
	 * @param modo         Modo de operación utilizado para la solicitud.
	 * @return Resultado normalizado de la adaptación con filas, advertencias y metadatos asociados.
	 * @throws Exception Si faltan las hojas o encabezados requeridos, o si falla la lectura del archivo.
	 */
	public static AdaptadorPlanillaOperador.ResultadoAdaptacion adaptar(File archivoExcel, Modo modo) throws Exception {
		try (FileInputStream fis = new FileInputStream(archivoExcel); Workbook wb = WorkbookFactory.create(fis)) {
			Sheet shSal = wb.getSheet("Salientes");
			Sheet shEnt = wb.getSheet("Entrantes");
			if (shSal == null || shEnt == null)
				throw new Exception("No se encontraron las hojas 'Salientes' y/o 'Entrantes'.");

			// Header indexes are 0-based, and -1 means that no row reached the scoring threshold.
			int headerSal = encontrarFilaHeader(shSal, 120);
			int headerEnt = encontrarFilaHeader(shEnt, 120);
			// If either sheet lacks a header, both sheets are prompted, so a header that was
			// detected is also replaced by the user's answer; the dialog is 1-based, hence the
			// minus one.
			if ((headerSal < 0 || headerEnt < 0) && modo == Modo.ASISTIDO) {
				headerSal = pedirFilaEncabezados(shSal, "No se detectó encabezado en 'Salientes'.\nIndique la fila (1..n) donde están los títulos:") - 1;
				headerEnt = pedirFilaEncabezados(shEnt, "No se detectó encabezado en 'Entrantes'.\nIndique la fila (1..n) donde están los títulos:") - 1;
			}
			if (headerSal < 0 || headerEnt < 0)
				throw new Exception("No se detectaron encabezados válidos en 'Salientes'/'Entrantes'.");

			// This value is passed to both sheet readers as the operator argument.
			String operador = "SIN_OPERADOR";

			HeaderMap hmSal = construirHeaderMapDesdeFila(shSal, headerSal);
			HeaderMap hmEnt = construirHeaderMapDesdeFila(shEnt, headerEnt);
			if (hmSal == null || hmEnt == null)
				throw new Exception("No se pudieron construir los encabezados para 'Salientes'/'Entrantes'.");
			// Client numbers are read once here and shared by both sheet readers and the final
			// fill-in step.
			List<String> abonadosClientes = leerAbonadosClientes(wb);

			// One evaluator serves every cell in the workbook, so date cells that hold formulas
			// are read from their computed values.
			FormulaEvaluator evaluator = wb.getCreationHelper().createFormulaEvaluator();

			List<FilaEmpresa> buffer = new ArrayList<>();
			List<String> advertencias = new ArrayList<>();
			// Slot 0 counts data rows dropped for an unreadable date, and slot 1 counts
			// informative rows such as notes or totals; both readers increment the same array.
			int[] diagnosticoFilas = new int[] { 0, 0 };
			// Salientes is appended to the buffer before Entrantes, which matters for the
			// tie-break after sorting.
			leerSalientes(shSal, hmSal, operador, abonadosClientes, buffer, evaluator, advertencias, diagnosticoFilas);
			leerEntrantes(shEnt, hmEnt, operador, abonadosClientes, buffer, evaluator, advertencias, diagnosticoFilas);

			// List.sort is stable, and ordenLectura restarts at zero for each sheet; rows with the
			// same start time therefore follow their order within the sheet, and an outgoing row
			// precedes an incoming row with the same index because of the buffer order.
			buffer.sort(
					Comparator.comparing((FilaEmpresa f) -> f.inicioDT).thenComparingInt(f -> f.ordenLectura));

			// After sorting, rows are numbered from 1, so ord reflects chronological position
			// rather than sheet position.
			int ord = 1;
			List<FilaBeldelor> filas = new ArrayList<>();
			for (FilaEmpresa f : buffer) {
				f.fs.ord = ord++;
				filas.add(f.fs);
			}
			// This runs after numbering because it only adds subscriber tags to rows that already
			// exist.
			completarAbonadoUnicoFaltante(filas, abonadosClientes);

			ResultadoAdaptacion out = new ResultadoAdaptacion();
			out.tipoResultado = TipoResultado.LLAMADAS_SMS;
			out.metadatos = new MetadatosConsulta();
			out.filasBeldelor = filas;
			out.fuenteAsociacionAbonado = FuenteAsociacionAbonado.EMPRESA_563043;
			out.hojaResultado = "Salientes + Entrantes";
			out.hojaTecnicos = null;
			out.hojaCriterio = null;
			// The 0-based header indexes are made 1-based and the lower of the two is reported;
			// headers at indexes 3 and 5 give 6.
			out.headerRowResultado = Math.max(headerSal, headerEnt) + 1;
			out.headerRowTecnicos = 0;
			out.advertencias = advertencias;
			out.filasOmitidas = diagnosticoFilas[0];
			out.filasInformativasIgnoradas = diagnosticoFilas[1];
			// Called last because it reads the rows' declared subscribers, which are complete only
			// at this point.
			out.actualizarDetalleDeteccionAbonado();
			return out;
		}
	}

	/**
	 * Pairs an output row with the parsed start time and the per-sheet read index used as sort
	 * keys; these two fields do not appear in the output.
	 */
	private static class FilaEmpresa {
		FilaBeldelor fs;
		java.time.LocalDateTime inicioDT;
		int ordenLectura;
	}

	/**
	 * Outgoing sheet: the calling number is the number of interest, and the "destino" column
	 * decides whether the row is a call, an SMS or a data connection.
	 */
	private static void leerSalientes(Sheet sh, HeaderMap hm, String operador, List<String> abonadosClientes, List<FilaEmpresa> out,
			FormulaEvaluator evaluator, List<String> advertencias, int[] diagnosticoFilas) {
		DataFormatter fmt = new DataFormatter();
		// Data rows start right after the header row.
		int start = hm.headerRowIndex + 1;

		// Every lookup lists its aliases in preference order, exact names first; accented and
		// unaccented forms can both be given because norm strips accents anyway.
		Integer cNroLlamante = col(hm, "nro. llamante", "nro llamante");
		Integer cDestinoTipo = col(hm, "destino");
		Integer cNroLlamado = col(hm, "nro. llamado", "nro llamado");
		Integer cFechaHora = col(hm, "fecha y hora", "fecha y hora ");
		Integer cDurSeg = col(hm, "duracion (seg)", "duracion(seg)", "duracion", "duración (seg)", "duración");
		Integer cIdCelda = col(hm, "id. celda", "id celda");
		Integer cDescripcionCelda = col(hm, "descripc. celda", "descripc celda", "descripcion celda", "descripción celda");
		Integer cLat = col(hm, "latitud", "lat");
		Integer cLon = col(hm, "longitud", "long", "lon");
		Integer cDirCelda = col(hm, "dir celda", "dir. celda", "direccion celda", "dirección celda");
		Integer cRadio = col(hm, "radio cobertura (km)", "radio de cobertura (km)", "radio cobertura", "radio de cobertura");
		Integer cAzimut = col(hm, "azimuth", "azimut");
		Integer cApertura = col(hm, "angulo de apertura", "ángulo de apertura", "apertura");

		// Without any one of these six columns the sheet contributes no rows and no warning; the
		// location columns are optional, and valorCelda returns "" for a missing column.
		if (cNroLlamante == null || cDestinoTipo == null || cNroLlamado == null || cFechaHora == null || cDurSeg == null
				|| cIdCelda == null)
			return;

		int ordenLectura = 0;

		// getLastRowNum is inclusive, so the loop uses <=.
		for (int r = start; r <= sh.getLastRowNum(); r++) {
			Row row = sh.getRow(r);
			if (row == null)
				continue;

			String nroInteres = valorCelda(fmt, row, cNroLlamante);
			String tipo = valorCelda(fmt, row, cDestinoTipo);
			String nroOtro = valorCelda(fmt, row, cNroLlamado);
			Cell celdaFechaHora = obtenerCelda(row, cFechaHora);
			String fechaHora = NormalizadorFechaHora.obtenerTextoExcel(celdaFechaHora, fmt, evaluator);
			String durTxt = valorCelda(fmt, row, cDurSeg);
			String idCelda = valorCelda(fmt, row, cIdCelda);
			String descripcionCelda = valorCelda(fmt, row, cDescripcionCelda);
			String latTxt = valorCelda(fmt, row, cLat);
			String lonTxt = valorCelda(fmt, row, cLon);
			String dirCelda = valorCelda(fmt, row, cDirCelda);
			String radioTxt = valorCelda(fmt, row, cRadio);
			String azimutTxt = valorCelda(fmt, row, cAzimut);
			String aperturaTxt = valorCelda(fmt, row, cApertura);

			// A row counts as blank only when the number, the date text and the cell id are all
			// empty, and then it is neither counted nor reported.
			if (isVacia(nroInteres) && isVacia(fechaHora) && isVacia(idCelda))
				continue;

			// The raw date text above is kept only for the warning; this parsed value is what
			// decides whether the row is kept.
			java.time.LocalDateTime inicioDT = NormalizadorFechaHora.leerFechaHoraExcel(celdaFechaHora, fmt, evaluator);
			if (inicioDT == null) {
				// A non-blank row with no parseable date is either informative text or dropped
				// data, and the warning names the 1-based row so users can find it in the sheet.
				boolean informativa = esFilaInformativa(row, fmt, evaluator);
				if (diagnosticoFilas != null && diagnosticoFilas.length >= 2)
					diagnosticoFilas[informativa ? 1 : 0]++;
				if (advertencias != null)
					advertencias.add((informativa ? "Fila informativa ignorada" : "Fila de datos omitida")
							+ " en hoja " + sh.getSheetName() + ", fila " + (r + 1)
							+ ": fecha/hora=\"" + safe(fechaHora) + "\".");
				continue;
			}

			// A missing or unreadable duration becomes zero, so the row is still kept and its end
			// time equals its start time.
			Long durSeg = parseDuracionASegundos(durTxt);
			if (durSeg == null)
				durSeg = 0L;

			String tipoNorm = normalizarTipo(tipo);
			FilaBeldelor fs = new FilaBeldelor();
			fs.empresa = "";
			fs.causaExpediente = "";
			fs.celda = safe(idCelda);
			fs.localidad = "";
			fs.provincia = "";
			// The location text is chosen from the address and description columns, with the
			// coordinates used to reject technical labels.
			DireccionParseada direccion = resolverDireccionEmpresa563043(dirCelda, descripcionCelda, latTxt, lonTxt);
			fs.calle = direccion.calle;
			fs.nro = direccion.nro;
			fs.lat = parseCoordenadaEmpresa563043(latTxt, true);
			fs.lon = parseCoordenadaEmpresa563043(lonTxt, false);
			fs.radioCobertura = parseRadioEmpresa563043(radioTxt);
			fs.azimut = parseAzimutEmpresa563043(azimutTxt);
			fs.apertura = parseAperturaEmpresa563043(aperturaTxt);
			fs.origen = safe(nroInteres);
			fs.numeroAbonadoFuente = safe(nroInteres);
			// Tags the row with every client number equivalent to the number of interest, or else
			// with that number itself.
			aplicarAbonadoDeclaradoFila(fs, nroInteres, abonadosClientes);

			fs.inicio = NormalizadorFechaHora.formatear(inicioDT);

			// Data connections and SMS have no real end time, so a label goes into fin; SMS keeps
			// the other number as destino, while data connections carry a label in both fields.
			if ("CONEXION MOVIL".equals(tipoNorm)) {
				fs.destino = "Conexión Móvil";
				fs.fin = "Conexión Móvil";
			} else if ("SMS".equals(tipoNorm)) {
				fs.destino = safe(nroOtro);
				fs.fin = "SMS";
			} else {
				fs.destino = safe(nroOtro);
				// For calls, the end time is the start plus the duration: a start of 10:00:00 with
				// 95 seconds gives 10:01:35.
				fs.fin = NormalizadorFechaHora.formatear(inicioDT.plusSeconds(durSeg));
			}

			fs.tipo = tipoNorm;
			fs.duracionSeg = durSeg;

			FilaEmpresa fe = new FilaEmpresa();
			fe.fs = fs;
			fe.inicioDT = inicioDT;
			fe.ordenLectura = ordenLectura++;
			out.add(fe);
		}
	}

	/**
	 * Incoming sheet: the roles are reversed, so the called number is the number of interest and
	 * the caller becomes destino; this sheet needs no type column.
	 */
	private static void leerEntrantes(Sheet sh, HeaderMap hm, String operador, List<String> abonadosClientes, List<FilaEmpresa> out,
			FormulaEvaluator evaluator, List<String> advertencias, int[] diagnosticoFilas) {
		DataFormatter fmt = new DataFormatter();
		int start = hm.headerRowIndex + 1;

		Integer cNroLlamado = col(hm, "nro. llamado", "nro llamado");
		Integer cNroLlamante = col(hm, "nro. llamante", "nro llamante");
		Integer cFechaHora = col(hm, "fecha y hora", "fecha y hora ");
		Integer cDurSeg = col(hm, "duracion (seg)", "duracion(seg)", "duracion", "duración (seg)", "duración");
		Integer cIdCelda = col(hm, "id. celda", "id celda");
		Integer cDescripcionCelda = col(hm, "descripc. celda", "descripc celda", "descripcion celda", "descripción celda");
		Integer cLat = col(hm, "latitud", "lat");
		Integer cLon = col(hm, "longitud", "long", "lon");
		Integer cDirCelda = col(hm, "dir celda", "dir. celda", "direccion celda", "dirección celda");
		Integer cRadio = col(hm, "radio cobertura (km)", "radio de cobertura (km)", "radio cobertura", "radio de cobertura");
		Integer cAzimut = col(hm, "azimuth", "azimut");
		Integer cApertura = col(hm, "angulo de apertura", "ángulo de apertura", "apertura");

		// Like the outgoing reader, any missing required column yields no rows for this sheet.
		if (cNroLlamado == null || cNroLlamante == null || cFechaHora == null || cDurSeg == null
				|| cIdCelda == null)
			return;

		int ordenLectura = 0;

		for (int r = start; r <= sh.getLastRowNum(); r++) {
			Row row = sh.getRow(r);
			if (row == null)
				continue;

			String nroInteres = valorCelda(fmt, row, cNroLlamado);
			String nroOtro = valorCelda(fmt, row, cNroLlamante);
			Cell celdaFechaHora = obtenerCelda(row, cFechaHora);
			String fechaHora = NormalizadorFechaHora.obtenerTextoExcel(celdaFechaHora, fmt, evaluator);
			String durTxt = valorCelda(fmt, row, cDurSeg);
			String idCelda = valorCelda(fmt, row, cIdCelda);
			String descripcionCelda = valorCelda(fmt, row, cDescripcionCelda);
			String latTxt = valorCelda(fmt, row, cLat);
			String lonTxt = valorCelda(fmt, row, cLon);
			String dirCelda = valorCelda(fmt, row, cDirCelda);
			String radioTxt = valorCelda(fmt, row, cRadio);
			String azimutTxt = valorCelda(fmt, row, cAzimut);
			String aperturaTxt = valorCelda(fmt, row, cApertura);

			// Rows with no number, date text or cell id are skipped silently, as in the outgoing
			// reader.
			if (isVacia(nroInteres) && isVacia(fechaHora) && isVacia(idCelda))
				continue;

			java.time.LocalDateTime inicioDT = NormalizadorFechaHora.leerFechaHoraExcel(celdaFechaHora, fmt, evaluator);
			if (inicioDT == null) {
				boolean informativa = esFilaInformativa(row, fmt, evaluator);
				if (diagnosticoFilas != null && diagnosticoFilas.length >= 2)
					diagnosticoFilas[informativa ? 1 : 0]++;
				if (advertencias != null)
					advertencias.add((informativa ? "Fila informativa ignorada" : "Fila de datos omitida")
							+ " en hoja " + sh.getSheetName() + ", fila " + (r + 1)
							+ ": fecha/hora=\"" + safe(fechaHora) + "\".");
				continue;
			}

			Long durSeg = parseDuracionASegundos(durTxt);
			if (durSeg == null)
				durSeg = 0L;

			FilaBeldelor fs = new FilaBeldelor();
			fs.empresa = "";
			fs.causaExpediente = "";
			fs.celda = safe(idCelda);
			fs.localidad = "";
			fs.provincia = "";
			DireccionParseada direccion = resolverDireccionEmpresa563043(dirCelda, descripcionCelda, latTxt, lonTxt);
			fs.calle = direccion.calle;
			fs.nro = direccion.nro;
			fs.lat = parseCoordenadaEmpresa563043(latTxt, true);
			fs.lon = parseCoordenadaEmpresa563043(lonTxt, false);
			fs.radioCobertura = parseRadioEmpresa563043(radioTxt);
			fs.azimut = parseAzimutEmpresa563043(azimutTxt);
			fs.apertura = parseAperturaEmpresa563043(aperturaTxt);
			fs.origen = safe(nroInteres);
			fs.destino = safe(nroOtro);
			fs.numeroAbonadoFuente = safe(nroInteres);
			aplicarAbonadoDeclaradoFila(fs, nroInteres, abonadosClientes);

			fs.inicio = NormalizadorFechaHora.formatear(inicioDT);
			// Incoming rows are always treated as calls, so the end time is always derived from
			// the duration.
			fs.fin = NormalizadorFechaHora.formatear(inicioDT.plusSeconds(durSeg));
			fs.tipo = "LLAMADA";
			fs.duracionSeg = durSeg;

			FilaEmpresa fe = new FilaEmpresa();
			fe.fs = fs;
			fe.inicioDT = inicioDT;
			fe.ordenLectura = ordenLectura++;
			out.add(fe);
		}
	}

	/**
	 * Joins the formatted text of all non-blank cells in the row with single spaces and checks it
	 * for note, total or no-records wording; a row with no text at all also counts as informative.
	 */
	private static boolean esFilaInformativa(Row row, DataFormatter formatter, FormulaEvaluator evaluator) {
		if (row == null) return true;
		StringBuilder sb = new StringBuilder();
		short ultima = row.getLastCellNum();
		for (int c = 0; c < ultima; c++) {
			Cell celda = row.getCell(c);
			if (celda == null) continue;
			String valor;
			// If evaluating a formula throws, the cell's unevaluated display text is used instead,
			// so one bad formula does not stop the classification.
			try {
				valor = evaluator == null
						? formatter.formatCellValue(celda)
						: formatter.formatCellValue(celda, evaluator);
			} catch (Exception ex) {
				valor = formatter.formatCellValue(celda);
			}
			if (valor == null || valor.trim().isEmpty()) continue;
			if (sb.length() > 0) sb.append(' ');
			sb.append(valor.trim());
		}
		String texto = normalizarTextoInformativo(sb.toString());
		if (texto.isEmpty()) return true;
		// Only OBSERVACION is also accepted in mid-text, after a space; the other labels must open
		// the row, while the no-records and end-of-report phrases may appear anywhere.
		return texto.startsWith("OBSERVACION")
				|| texto.contains(" OBSERVACION")
				|| texto.startsWith("NOTA")
				|| texto.startsWith("ACLARACION")
				|| texto.startsWith("REFERENCIA")
				|| texto.startsWith("TOTAL")
				|| texto.contains("NO SE OBTUVIERON REGISTROS")
				|| texto.contains("SIN REGISTROS")
				|| texto.contains("FIN DEL REPORTE");
	}

	private static String normalizarTextoInformativo(String valor) {
		if (valor == null) return "";
		// NFD decomposition splits accents into separate combining marks that are then removed, so
		// "Observación" becomes "OBSERVACION" after upper-casing.
		String normalizado = Normalizer.normalize(valor, Normalizer.Form.NFD)
				.replaceAll("\\p{M}+", "");
		return normalizado.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", " ");
	}

	// ===================== detección de abonado =====================

	private static List<String> leerAbonadosClientes(Workbook wb) {
		// The key is the digit-only comparison key and the value is the first text seen for it;
		// insertion order keeps the client list in sheet order.
		LinkedHashMap<String, String> porClave = new LinkedHashMap<>();
		if (wb == null) return new ArrayList<>();

		Sheet clientes = null;
		// The first sheet whose normalized name contains "cliente" or "abonado" is used, and later
		// matching sheets are ignored.
		for (int i = 0; i < wb.getNumberOfSheets(); i++) {
			Sheet candidata = wb.getSheetAt(i);
			String nombre = norm(candidata.getSheetName());
			if (nombre.equals("clientes") || nombre.contains("cliente") || nombre.contains("abonado")) {
				clientes = candidata;
				break;
			}
		}
		if (clientes == null) return new ArrayList<>();

		DataFormatter fmt = new DataFormatter();
		Map<Integer, Integer> columnasPorFila = buscarColumnasNumeroCliente(clientes, fmt);
		// When a header row with number-like titles exists, only those columns below it are read;
		// otherwise every cell in columns 0 to 29 of every row is tried, and the key rules filter
		// out values that are not phone numbers.
		if (!columnasPorFila.isEmpty()) {
			int filaEncabezado = columnasPorFila.keySet().iterator().next();
			int columnasCodificadas = columnasPorFila.get(filaEncabezado);
			for (int r = filaEncabezado + 1; r <= clientes.getLastRowNum(); r++) {
				Row row = clientes.getRow(r);
				if (row == null) continue;
				for (int c = 0; c < 30; c++) {
					// Bit c of the mask marks column c as a number column, which limits the scan
					// to the first 30 columns.
					if ((columnasCodificadas & (1 << c)) == 0) continue;
					agregarNumeroCliente(porClave, fmt.formatCellValue(row.getCell(c)));
				}
			}
		} else {
			for (int r = 0; r <= clientes.getLastRowNum(); r++) {
				Row row = clientes.getRow(r);
				if (row == null) continue;
				for (int c = 0; c < 30; c++) {
					agregarNumeroCliente(porClave, fmt.formatCellValue(row.getCell(c)));
				}
			}
		}

		// Returns an empty list when there is no workbook, no client sheet or no valid number.
		return new ArrayList<>(porClave.values());
	}

	/**
	 * Scans rows 0 to 80 and stops at the first row with any number-like header, returning a
	 * single entry that maps that row to a column bitmask; headers in columns 1 and 3 give 2 + 8 =
	 * 10.
	 */
	private static Map<Integer, Integer> buscarColumnasNumeroCliente(Sheet sheet, DataFormatter fmt) {
		Map<Integer, Integer> resultado = new LinkedHashMap<>();
		for (int r = 0; r <= Math.min(80, sheet.getLastRowNum()); r++) {
			Row row = sheet.getRow(r);
			if (row == null) continue;
			int mascara = 0;
			for (int c = 0; c < 30; c++) {
				String encabezado = norm(fmt.formatCellValue(row.getCell(c)));
				if (!esEncabezadoNumeroCliente(encabezado)) continue;
				mascara |= (1 << c);
			}
			if (mascara != 0) {
				resultado.put(r, mascara);
				return resultado;
			}
		}
		return resultado;
	}

	private static boolean esEncabezadoNumeroCliente(String encabezado) {
		// Normalizing again is harmless because norm returns the same result when applied twice.
		String valor = norm(encabezado);
		return valor.equals("numero")
				|| valor.equals("nro")
				|| valor.equals("celular")
				|| valor.equals("nro. telefono")
				|| valor.contains("numero celular")
				|| valor.contains("numero de linea")
				|| valor.contains("nro celular")
				|| valor.contains("telefono")
				|| valor.contains("msisdn")
				|| valor.equals("ani")
				|| valor.contains("abonado");
	}

	/**
	 * Values with no valid comparison key are skipped, and a number whose key is already present
	 * keeps its first spelling.
	 */
	private static void agregarNumeroCliente(Map<String, String> porClave, String candidato) {
		String numero = safe(candidato);
		String clave = claveComparacionNumero(numero);
		if (clave.isEmpty() || porClave.containsKey(clave)) return;
		porClave.put(clave, numero);
	}

	/**
	 * Every client number equivalent to the row's number is added with origin CLIENTES; only when
	 * the row still has no declared subscriber is its own number added as explicit traffic.
	 */
	private static void aplicarAbonadoDeclaradoFila(FilaBeldelor fila, String numeroInteres,
			List<String> abonadosClientes) {
		if (fila == null) return;
		if (abonadosClientes != null) {
			for (String numeroCliente : abonadosClientes) {
				if (!numerosEquivalentes(numeroCliente, numeroInteres)) continue;
				fila.agregarAbonadoDeclarado(numeroCliente,
						OrigenDeteccionAbonado.CLIENTES);
			}
		}
		if (fila.getAbonadosDeclarados().isEmpty()) {
			fila.agregarAbonadoDeclarado(numeroInteres,
					OrigenDeteccionAbonado.TRAFICO_EXPLICITO);
		}
	}

	/**
	 * Applies only when the client sheet yielded exactly one number; that number is then given to
	 * each row that still has no declared subscriber.
	 */
	private static void completarAbonadoUnicoFaltante(List<FilaBeldelor> filas, List<String> abonadosClientes) {
		if (filas == null || filas.isEmpty() || abonadosClientes == null || abonadosClientes.size() != 1)
			return;
		String unico = abonadosClientes.get(0);
		for (FilaBeldelor fila : filas) {
			if (fila == null || !fila.getAbonadosDeclarados().isEmpty())
				continue;
			fila.agregarAbonadoDeclarado(unico, OrigenDeteccionAbonado.CLIENTES);
		}
	}

	private static boolean numerosEquivalentes(String numeroUno, String numeroDos) {
		String claveUno = claveComparacionNumero(numeroUno);
		String claveDos = claveComparacionNumero(numeroDos);
		// An empty key never matches, so two invalid or blank numbers are not treated as equal.
		return !claveUno.isEmpty() && claveUno.equals(claveDos);
	}

	/**
	 * Keeps only digits, removes a leading 00, then drops 549 from 13-digit or 54 from 12-digit
	 * numbers; "+54 9 11 2345-6789" becomes 5491123456789 and then 1123456789, and any result
	 * shorter than 10 or longer than 15 digits yields "".
	 */
	private static String claveComparacionNumero(String numero) {
		String texto = safe(numero);
		if (texto.isEmpty())
			return "";
		String digitos = texto.replaceAll("[^0-9]", "");
		if (digitos.startsWith("00"))
			digitos = digitos.substring(2);
		if (digitos.length() == 13 && digitos.startsWith("549"))
			digitos = digitos.substring(3);
		else if (digitos.length() == 12 && digitos.startsWith("54"))
			digitos = digitos.substring(2);
		if (digitos.length() < 10 || digitos.length() > 15)
			return "";
		return digitos;
	}

	// encabezados de la fila detectada: nombre normalizado -> índice de columna
	private static class HeaderMap {
		/**
		 * 0-based index of the header row; data reading begins at the next row.
		 */
		int headerRowIndex;
		/**
		 * Normalized header text mapped to its 0-based column index.
		 */
		Map<String, Integer> col = new HashMap<>();
	}

	/**
	 * Scores each row from 0 to min(maxRows, last row) over columns 0 to 39 and returns the first
	 * row scoring at least 8, for example four core headers at 2 points each; one cell can add
	 * several amounts when it contains several keywords.
	 */
	private static int encontrarFilaHeader(Sheet sh, int maxRows) {
		DataFormatter fmt = new DataFormatter();
		int limit = Math.min(maxRows, sh.getLastRowNum());
		for (int r = 0; r <= limit; r++) {
			Row row = sh.getRow(r);
			if (row == null)
				continue;
			int score = 0;
			for (int c = 0; c < 40; c++) {
				String v = norm(fmt.formatCellValue(row.getCell(c)));
				if (v.isEmpty())
					continue;
				// Claves de empresa 563043
				if (v.contains("nro. llamante") || v.contains("nro llamante"))
					score += 2;
				if (v.contains("nro. llamado") || v.contains("nro llamado"))
					score += 2;
				if (v.contains("destino"))
					score += 2;
				if (v.contains("fecha y hora"))
					score += 2;
				if (v.contains("duracion"))
					score += 2;
				if (v.contains("id. celda") || v.contains("id celda"))
					score += 2;
				if (v.contains("latitud"))
					score += 1;
				if (v.contains("longitud"))
					score += 1;
				if (v.contains("radio cobertura") || v.contains("radio de cobertura"))
					score += 1;
				if (v.contains("azimuth") || v.contains("azimut"))
					score += 1;
				if (v.contains("angulo de apertura") || v.contains("apertura"))
					score += 1;
			}
			if (score >= 8)
				return r;
		}
		return -1;
	}

	private static HeaderMap construirHeaderMapDesdeFila(Sheet sh, int rowIndex) {
		DataFormatter fmt = new DataFormatter();
		Row row = sh.getRow(rowIndex);
		if (row == null)
			return null;
		HeaderMap hm = new HeaderMap();
		hm.headerRowIndex = rowIndex;
		// Reads up to 200 columns; when two headers normalize to the same text, the rightmost
		// column overwrites the earlier entry.
		for (int c = 0; c < 200; c++) {
			String v = norm(fmt.formatCellValue(row.getCell(c)));
			if (!v.isEmpty())
				hm.col.put(v, c);
		}
		// Returns null when the row is missing or has no non-empty header, and adaptar turns that
		// into an error.
		return hm.col.isEmpty() ? null : hm;
	}

	/**
	 * First tries an exact match for each alias in order, then falls back to any header that
	 * contains an alias; in that fallback the first key met in HashMap iteration order wins, and
	 * that order is not defined.
	 */
	private static Integer col(HeaderMap hm, String... names) {
		for (String n : names) {
			Integer c = hm.col.get(norm(n));
			if (c != null)
				return c;
		}
		for (String n : names) {
			String nn = norm(n);
			for (String k : hm.col.keySet()) {
				if (k.contains(nn))
					return hm.col.get(k);
			}
		}
		return null;
	}

	/**
	 * Repeats until it gets a number between 1 and the sheet's row count; cancelling the dialog
	 * returns 1, which points to the first row.
	 */
	private static int pedirFilaEncabezados(Sheet sh, String msg) {
		while (true) {
			String in = JOptionPane.showInputDialog(null, msg, "BELDELOR - Encabezados", JOptionPane.QUESTION_MESSAGE);
			if (in == null)
				return 1;
			try {
				int v = Integer.parseInt(in.trim());
				if (v >= 1 && v <= sh.getLastRowNum() + 1)
					return v;
			} catch (Exception ignored) {
			}
			JOptionPane.showMessageDialog(null, "Fila inválida. Intente nuevamente.", "BELDELOR",
					JOptionPane.WARNING_MESSAGE);
		}
	}

	// ===================== utilidades =====================

	private static Long parseDuracionASegundos(String durTxt) {
		String s = safe(durTxt);
		if (s.isEmpty())
			return null;

		// 1) Soporta hh:mm:ss o hh:mm
		if (s.contains(":")) {
			try {
				String[] p = s.split(":");
				int hh = 0, mm = 0, ss = 0;
				// Two parts are read as hours and minutes, and three or more as hours, minutes and
				// seconds, so "1:02:03" gives 3723 and "01:30" gives 5400.
				if (p.length == 2) {
					hh = Integer.parseInt(p[0].trim());
					mm = Integer.parseInt(p[1].trim());
				} else if (p.length >= 3) {
					hh = Integer.parseInt(p[0].trim());
					mm = Integer.parseInt(p[1].trim());
					ss = Integer.parseInt(p[2].trim());
				}
				return (long) (hh * 3600 + mm * 60 + ss);
			} catch (Exception ignored) {
				return null;
			}
		}

		// 2) Numérico con punto/coma
		try {
			// A decimal comma is accepted and the value is rounded, so "12,6" gives 13.
			s = s.replace(",", ".");
			double dv = Double.parseDouble(s);
			return Math.round(dv);
		} catch (Exception e) {
			// 3) Entero sin sufijo ".0"
			try {
				// If decimal parsing fails, a trailing ".0" is removed and the rest is tried as a
				// whole number.
				String x = s.replaceAll("\\.0$", "");
				return Long.parseLong(x);
			} catch (Exception ignored2) {
				return null;
			}
		}
	}

	/**
	 * Matching runs on normalized text, so "Conexión Móvil" and "SMS persona a persona" map to
	 * fixed labels; anything else is treated as a call.
	 */
	private static String normalizarTipo(String tipo) {
		String t = norm(tipo);
		if (t.contains("conexion movil"))
			return "CONEXION MOVIL";
		if (t.contains("sms") || t.contains("mensaje") || t.contains("persona a persona"))
			return "SMS";
		return "LLAMADA";
	}

	private static Cell obtenerCelda(Row row, Integer columna) {
		if (row == null || columna == null)
			return null;
		return row.getCell(columna);
	}

	/**
	 * Returns "" for a missing column or row, and always returns trimmed text.
	 */
	private static String valorCelda(DataFormatter fmt, Row row, Integer columna) {
		if (fmt == null || row == null || columna == null)
			return "";
		return safe(fmt.formatCellValue(row.getCell(columna)));
	}

	/**
	 * The marker check runs before parsing, and values outside ±90 for latitude or ±180 for
	 * longitude become null.
	 */
	private static Double parseCoordenadaEmpresa563043(String valor, boolean latitud) {
		if (esMarcadorSinDatoEmpresa563043(valor)) return null;
		Double numero = parseDoubleFlexible(valor);
		if (numero == null) return null;
		if (latitud) return (numero >= -90.0 && numero <= 90.0) ? numero : null;
		return (numero >= -180.0 && numero <= 180.0) ? numero : null;
	}

	/**
	 * A radius must be positive; zero or negative values become null.
	 */
	private static Double parseRadioEmpresa563043(String valor) {
		if (esMarcadorSinDatoEmpresa563043(valor)) return null;
		Double numero = parseDoubleFlexible(valor);
		if (numero == null || numero <= 0.0) return null;
		return numero;
	}

	/**
	 * Azimuth is accepted in the closed range 0 to 360.
	 */
	private static Double parseAzimutEmpresa563043(String valor) {
		if (esMarcadorSinDatoEmpresa563043(valor)) return null;
		Double numero = parseDoubleFlexible(valor);
		if (numero == null || numero < 0.0 || numero > 360.0) return null;
		return numero;
	}

	/**
	 * Aperture must be above zero and at most 360.
	 */
	private static Double parseAperturaEmpresa563043(String valor) {
		if (esMarcadorSinDatoEmpresa563043(valor)) return null;
		Double numero = parseDoubleFlexible(valor);
		if (numero == null || numero <= 0.0 || numero > 360.0) return null;
		return numero;
	}

	// El valor numérico 41 marca un dato ausente en esta planilla
	private static boolean esMarcadorSinDatoEmpresa563043(String valor) {
		String texto = safe(valor);
		if (texto.isEmpty()) return false;
		try {
			// The tolerance lets "41", "41,0" and "41.0" all match, while text that is not a
			// number is never a marker.
			double numero = Double.parseDouble(texto.replace(",", "."));
			return Math.abs(numero - 41.0) < 0.0000001d;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * These labels are matched on normalized text, partly by exact equality and partly by
	 * substring.
	 */
	private static boolean esEtiquetaTecnicaSinGeorreferencia(String valor) {
		String texto = norm(valor);
		if (texto.isEmpty()) return false;
		return texto.equals("gprs")
				|| texto.contains("gprs gsm")
				|| texto.equals("sms")
				|| texto.equals("smsm")
				|| texto.contains("sms gsm")
				|| texto.contains("sms_wifi")
				|| texto.contains("sms wifi")
				|| texto.contains("voz_wifi")
				|| texto.contains("voz wifi")
				|| texto.equals("cm")
				|| texto.contains("cm gsm");
	}

	/**
	 * Uses the address column unless it is empty or holds the marker value, or both coordinates
	 * are markers and the address is a technical label. Otherwise it falls back to the description
	 * as the street name with no number, and returns empty parts when neither applies.
	 */
	private static DireccionParseada resolverDireccionEmpresa563043(String direccionCelda, String descripcionCelda,
			String latitud, String longitud) {
		String direccion = safe(direccionCelda);
		String descripcion = safe(descripcionCelda);
		boolean sinCoordenadas = esMarcadorSinDatoEmpresa563043(latitud) && esMarcadorSinDatoEmpresa563043(longitud);
		if (!direccion.isEmpty() && !esMarcadorSinDatoEmpresa563043(direccion)
				&& (!sinCoordenadas || !esEtiquetaTecnicaSinGeorreferencia(direccion))) {
			return parseDireccion(direccion);
		}
		if (!descripcion.isEmpty() && !esMarcadorSinDatoEmpresa563043(descripcion)
				&& !esEtiquetaTecnicaSinGeorreferencia(descripcion)) {
			return new DireccionParseada(descripcion, "");
		}
		return new DireccionParseada("", "");
	}

	/**
	 * Accepts a decimal comma, so "-34,6" gives -34.6; unreadable text gives null instead of an
	 * exception.
	 */
	private static Double parseDoubleFlexible(String s) {
		String x = safe(s);
		if (x.isEmpty()) return null;
		try {
			x = x.replace(",", ".").trim();
			return Double.parseDouble(x);
		} catch (Exception ignored) {
			return null;
		}
	}

	private static class DireccionParseada {
		String calle, nro;

		DireccionParseada(String c, String n) {
			// Null parts become "", so callers can assign both fields to a row without null
			// checks.
			this.calle = c == null ? "" : c;
			this.nro = n == null ? "" : n;
		}
	}

	/** Heurística simple: separa la última palabra numérica de la calle. */
	private static DireccionParseada parseDireccion(String dir) {
		String d = safe(dir);
		if (d.isEmpty())
			return new DireccionParseada("", "");
		d = d.replaceAll("\\s+", " ").trim();
		// The greedy leading .* makes the group capture the last standalone run of 1 to 6 digits,
		// so "Ruta 9 km 5" gives number 5.
		Pattern p = Pattern.compile(".*\\b(\\d{1,6})\\b.*");
		Matcher m = p.matcher(d);
		if (m.matches()) {
			String nro = m.group(1);
			// The street is the text before the last occurrence of that number, with trailing
			// commas, semicolons or dashes removed; "Av. Colon 1234, Centro" gives "Av. Colon" and
			// "1234", and a number at position 0 keeps the whole text as the street.
			int idx = d.lastIndexOf(nro);
			String calle = idx > 0 ? d.substring(0, idx).trim() : d;
			calle = calle.replaceAll("[,;\\-]+$", "").trim();
			return new DireccionParseada(calle, nro);
		}
		return new DireccionParseada(d, "");
	}

	private static boolean isVacia(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String safe(String s) {
		// Trims as well as replacing null, so every value taken through it is also trimmed.
		return s == null ? "" : s.trim();
	}

	/**
	 * Lower-cases, strips Spanish accents and ñ, and collapses runs of whitespace, but punctuation
	 * stays, which is why header aliases list both "nro. llamante" and "nro llamante".
	 */
	private static String norm(String s) {
		if (s == null)
			return "";
		String x = s.toLowerCase(Locale.ROOT).trim();
		x = x.replace("á", "a").replace("é", "e").replace("í", "i").replace("ó", "o").replace("ú", "u").replace("ü", "u")
				.replace("ñ", "n");
		x = x.replaceAll("\\s+", " ");
		return x;
	}
}
