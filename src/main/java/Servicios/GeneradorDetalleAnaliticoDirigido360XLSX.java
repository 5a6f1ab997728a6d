/*
 * Writes a spreadsheet from analysis content that has already been built, without querying or
 * recomputing anything. generar wraps the explorer and synthesis results in
 * ContenidoReporteAnaliticoDirigido360, creates any missing parent directories, and adds a "LEER
 * PRIMERO" summary sheet. It then adds one numbered sheet per section, writes the file and returns
 * the sheet count. One set of upper-cased sheet names is shared by every nombreSeguro call in a
 * run so names stay unique. Every label and value passes through ajustar so it fits Excel's
 * per-cell text limit.
 */
package Servicios;

import Modelo.Analisis.RegistroReporteAnalitico;
import Modelo.Analisis.ResultadoExploracionEntidad360;
import Modelo.Analisis.ResultadoSintesisDirigida360;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Generador XLSX read-only del análisis dirigido 360.
 * Consume únicamente el contenido materializado ya seleccionado/capeado y no
 * vuelve a consultar el repositorio ni recalcula hallazgos.
 */
public final class GeneradorDetalleAnaliticoDirigido360XLSX {

	public static final String VERSION_PLANTILLA = "ANALITICO-DIRIGIDO-XLSX-R1-2026.09";
	/**
	 * Excel's maximum number of characters in one cell.
	 */
	private static final int LIMITE_CELDA = 32_767;
	/**
	 * Column widths are in 1/256ths of a character, so this caps a column at 55 characters.
	 */
	private static final int MAX_ANCHO = 256 * 55;
	/**
	 * Only rows 0 to 300 are scanned when sizing columns, which keeps sizing cost bounded on long
	 * sheets.
	 */
	private static final int MUESTRA_ANCHO = 300;

	public int generar(Path destino, String idAnalisisDirigido,
			ResultadoExploracionEntidad360 explorador,
			ResultadoSintesisDirigida360 sintesis,
			RegistroReporteAnalitico registro) {
		// Only these three are checked; the id and the synthesis go to the content object
		// unchecked.
		if (destino == null || explorador == null || registro == null) {
			throw new IllegalArgumentException("El destino y el análisis dirigido son obligatorios.");
		}
		ContenidoReporteAnaliticoDirigido360 contenido = new ContenidoReporteAnaliticoDirigido360(
				idAnalisisDirigido, explorador, sintesis);
		try {
			// After toAbsolutePath, a bare file name such as "out.xlsx" still has the working
			// directory as its parent, so the directory can be created.
			Path absoluto = destino.toAbsolutePath().normalize();
			if (absoluto.getParent() != null) {
				Files.createDirectories(absoluto.getParent());
			}
			// The workbook is closed even if writing fails, and any IOException is rethrown
			// unchecked.
			try (Workbook wb = new XSSFWorkbook()) {
				Estilos estilos = new Estilos(wb);
				// Holds sheet names already taken, upper-cased, for the whole workbook.
				Set<String> usados = new HashSet<String>();
				escribirPresentacion(wb, estilos, usados, contenido, registro);
				// Numbering starts at 1 because the presentation sheet is unnumbered.
				int numero = 1;
				for (ContenidoReporteAnaliticoDirigido360.Seccion seccion : contenido.getSecciones()) {
					escribirSeccion(wb, estilos, usados, numero++, seccion);
				}
				try (OutputStream out = Files.newOutputStream(absoluto)) {
					wb.write(out);
				}
				// One presentation sheet plus one sheet per section.
				return wb.getNumberOfSheets();
			}
		} catch (IOException ex) {
			throw new IllegalStateException("No se pudo generar el detalle analítico dirigido XLSX.", ex);
		}
	}

	private void escribirPresentacion(Workbook wb, Estilos e, Set<String> usados,
			ContenidoReporteAnaliticoDirigido360 contenido, RegistroReporteAnalitico r) {
		Sheet s = wb.createSheet(nombreSeguro("LEER PRIMERO", usados));
		int fila = 0;
		fila = dato(s, e, fila, "BELDELOR", "Detalle Analítico Dirigido");
		fila = dato(s, e, fila, "ID de análisis dirigido", contenido.getIdAnalisisDirigido());
		fila = dato(s, e, fila, "UUID del reporte", r.getUuidReporte());
		fila = dato(s, e, fila, "Consulta(s)", contenido.consultasVisible());
		fila = dato(s, e, fila, "Modo", contenido.modoVisible());
		fila = dato(s, e, fila, "Alcance", contenido.alcanceVisible());
		fila = dato(s, e, fila, "Fuentes OTRAS", contenido.fuentesVisible());
		fila = dato(s, e, fila, "Ventana temporal",
				contenido.getExplorador().getVentanaTemporalMinutos() + " min");
		fila = dato(s, e, fila, "Profundidad de red", String.valueOf(contenido.getExplorador().getProfundidadRed()));
		fila = dato(s, e, fila, "Período", contenido.periodoVisible());
		fila = dato(s, e, fila, "Registros recorridos", String.valueOf(contenido.getExplorador().getRegistrosRecorridos()));
		fila = dato(s, e, fila, "Entidades objetivo", String.valueOf(contenido.getExplorador().getEntidades().size()));
		fila = dato(s, e, fila, "Comparaciones X↔Y", String.valueOf(contenido.getExplorador().getComparaciones().size()));
		fila = dato(s, e, fila, "Redes multisalto", String.valueOf(contenido.getExplorador().getRedes().size()));
		fila = dato(s, e, fila, "Hallazgos", contenido.getSintesis().getHallazgos().size() + " visible(s) / "
				+ contenido.getSintesis().getHallazgosTotales() + " total(es)");
		fila = dato(s, e, fila, "Cronología", contenido.getSintesis().getCronologia().size()
				+ " visible(s) / " + contenido.getSintesis().getCronologiaTotal() + " total(es)");
		fila = dato(s, e, fila, "SHA-256 universo", r.getHashDataset());
		fila = dato(s, e, fila, "SHA-256 configuración", r.getHashConfiguracion());
		fila = dato(s, e, fila, "Advertencias", contenido.advertenciasTruncado());
		fila = dato(s, e, fila, "Plantilla", VERSION_PLANTILLA);
		// Last row, so the returned next-row index is not needed.
		dato(s, e, fila, "Identidad de evidencia", "GENERAL=G:id_evento | OTRAS=O:id_fuente:id_registro | Ord. no es identidad");
		ajustarAnchos(s, 2);
		// Keeps the first row visible while scrolling.
		s.createFreezePane(0, 1);
	}

	private void escribirSeccion(Workbook wb, Estilos e, Set<String> usados, int numero,
			ContenidoReporteAnaliticoDirigido360.Seccion seccion) {
		// For example, section 3 gets the prefix "03 "; from 100 on the prefix has three digits.
		String prefijo = String.format(Locale.ROOT, "%02d ", Integer.valueOf(numero));
		Sheet s = wb.createSheet(nombreSeguro(prefijo + seccion.titulo, usados));
		int fila = 0;
		Row titulo = s.createRow(fila++);
		Cell ct = titulo.createCell(0);
		ct.setCellValue(ajustar(seccion.titulo));
		ct.setCellStyle(e.titulo);
		// The note row exists only for a non-empty note, so the header lands on row 2 without a
		// note or row 3 with one.
		if (!seccion.nota.isEmpty()) {
			Row nota = s.createRow(fila++);
			Cell cn = nota.createCell(0);
			cn.setCellValue(ajustar(seccion.nota));
			cn.setCellStyle(e.nota);
		}
		// Leaves one empty row between the title block and the header.
		fila++;
		Row h = s.createRow(fila++);
		for (int c = 0; c < seccion.columnas.size(); c++) {
			Cell cell = h.createCell(c);
			cell.setCellValue(ajustar(seccion.columnas.get(c)));
			cell.setCellStyle(e.cabecera);
		}
		int encabezado = h.getRowNum();
		for (List<String> valores : seccion.filas) {
			Row r = s.createRow(fila++);
			// A row longer than the header gets extra cells, and a shorter or null row is padded
			// with empty cells.
			int cols = Math.max(seccion.columnas.size(), valores == null ? 0 : valores.size());
			for (int c = 0; c < cols; c++) {
				Cell cell = r.createCell(c);
				String valor = valores != null && c < valores.size() ? valores.get(c) : "";
				cell.setCellValue(ajustar(valor));
				cell.setCellStyle(e.dato);
			}
		}
		if (!seccion.columnas.isEmpty()) {
			// The filter covers only the header columns. The freeze pane keeps every row up to the
			// header visible.
			s.setAutoFilter(new CellRangeAddress(encabezado, encabezado, 0, Math.max(0, seccion.columnas.size() - 1)));
			s.createFreezePane(0, encabezado + 1);
			ajustarAnchos(s, seccion.columnas.size());
		}
	}

	private int dato(Sheet s, Estilos e, int fila, String campo, String valor) {
		Row r = s.createRow(fila);
		Cell a = r.createCell(0);
		a.setCellValue(ajustar(campo));
		a.setCellStyle(e.etiqueta);
		Cell b = r.createCell(1);
		b.setCellValue(ajustar(valor));
		b.setCellStyle(e.dato);
		return fila + 1;
	}

	private void ajustarAnchos(Sheet s, int columnas) {
		// getLastRowNum is a zero-based index, so the loop below includes it.
		int ultima = Math.min(s.getLastRowNum(), MUESTRA_ANCHO);
		for (int c = 0; c < columnas; c++) {
			int max = 10;
			for (int r = 0; r <= ultima; r++) {
				Row row = s.getRow(r);
				if (row == null) continue;
				Cell cell = row.getCell(c);
				if (cell == null) continue;
				String v = cell.toString();
				// Width is the text length plus 2, at least 10 and at most 80. A 30-character
				// value gives 32, or 8192 units. An 80-character one gives 20480, which MAX_ANCHO
				// then cuts to 14080.
				max = Math.max(max, Math.min(80, v == null ? 0 : v.length() + 2));
			}
			s.setColumnWidth(c, Math.min(MAX_ANCHO, max * 256));
		}
	}

	private String nombreSeguro(String base, Set<String> usados) {
		// Replaces the characters Excel forbids in sheet names (\ / ? * [ ] :) with spaces, then
		// collapses runs of whitespace.
		String limpio = base == null ? "HOJA" : base.replaceAll("[\\\\/?*\\[\\]:]", " ")
				.replaceAll("\\s+", " ").trim();
		if (limpio.isEmpty()) limpio = "HOJA";
		// Excel limits sheet names to 31 characters.
		if (limpio.length() > 31) limpio = limpio.substring(0, 31).trim();
		String candidato = limpio;
		int n = 2;
		// Names are compared upper-cased because Excel treats names differing only in case as the
		// same. If "HALLAZGOS" is taken, the next try is "Hallazgos 2", then "Hallazgos 3". A
		// 31-character base is cut to 29 characters before adding " 2".
		while (usados.contains(candidato.toUpperCase(Locale.ROOT))) {
			String suf = " " + n++;
			// Math.max keeps at least one character of the base however long the suffix grows.
			int max = Math.max(1, 31 - suf.length());
			candidato = (limpio.length() > max ? limpio.substring(0, max) : limpio) + suf;
		}
		usados.add(candidato.toUpperCase(Locale.ROOT));
		return candidato;
	}

	private String ajustar(String valor) {
		String s = valor == null ? "" : valor;
		if (s.length() > LIMITE_CELDA) {
			// This keeps 32743 characters and adds the 19-character marker, 32762 in all, which
			// stays under the limit.
			return s.substring(0, LIMITE_CELDA - 24) + " [TRUNCADO EN XLSX]";
		}
		return s;
	}

	/**
	 * Styles and fonts are created once per workbook and shared by every cell that uses them,
	 * instead of one per cell.
	 */
	private static final class Estilos {
		final CellStyle titulo;
		final CellStyle cabecera;
		final CellStyle etiqueta;
		final CellStyle dato;
		final CellStyle nota;

		Estilos(Workbook wb) {
			Font ft = wb.createFont();
			ft.setBold(true);
			ft.setFontHeightInPoints((short) 14);
			titulo = wb.createCellStyle();
			titulo.setFont(ft);
			// This bold font is shared by header cells and the summary labels.
			Font fh = wb.createFont();
			fh.setBold(true);
			cabecera = wb.createCellStyle();
			cabecera.setFont(fh);
			cabecera.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
			cabecera.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			cabecera.setAlignment(HorizontalAlignment.CENTER);
			cabecera.setVerticalAlignment(VerticalAlignment.TOP);
			cabecera.setWrapText(true);
			etiqueta = wb.createCellStyle();
			etiqueta.setFont(fh);
			etiqueta.setVerticalAlignment(VerticalAlignment.TOP);
			etiqueta.setWrapText(true);
			dato = wb.createCellStyle();
			dato.setVerticalAlignment(VerticalAlignment.TOP);
			dato.setWrapText(true);
			// Italic font used only for section notes.
			Font fn = wb.createFont();
			fn.setItalic(true);
			nota = wb.createCellStyle();
			nota.setFont(fn);
			nota.setWrapText(true);
			nota.setVerticalAlignment(VerticalAlignment.TOP);
		}
	}

}
