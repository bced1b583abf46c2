/*
 * Builds a seeded pattern of curve loops on a hex grid sized to the canvas. generate stores the
 * size, seeds two random streams and calls buildGrid, which picks a cell size and then fills
 * shared state: grid cells, neighbours, dot counts per shared edge, linked dot pairs, closed dots,
 * positions and the connectable spans. buildLoops must run after that, because it reads those
 * spans and consumes them through pickNext. Each loop is a list of input/output dot pairs inside
 * one cell, and cellToBezier turns every pair into one cubic curve.
 */
package com.norveren.mandaza.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sqrt

/** Builds a hex grid of cells, links their edge dots and traces them into closed or open loops of cubic curves. */
class MandazaEngine(private val config: EngineConfig = EngineConfig()) {
    /**
     * Separate streams from the same seed: randomStructure drives edge counts, closing, start
     * cells and loop choices, while randomGeneration drives cell size and random geometry.
     */
    private lateinit var randomStructure: Mash
    private lateinit var randomGeneration: Mash
    private var width = 0.0
    private var height = 0.0
    private var radius = 0.0
    private var offsetX = 0.0
    private var offsetY = 0.0
    private var columns = 0
    private var rows = 0
    private var grid: List<List<Cell>> = emptyList()
    /**
     * Upper bound passed to randomStructure.int in pickNext for concentric runs; a larger value
     * makes a zero draw, and so a random jump, less common.
     */
    private var internalRegularity = 5.0

    /** One row per geometry 0..6: the weights of 0, 1, 2 and 3 dots on an edge. */
    private val probabilityTable = listOf(
        listOf(0, 1, 0, 0),
        listOf(0, 0, 1, 0),
        listOf(0, 0, 0, 1),
        listOf(1, 2, 1, 0),
        listOf(0, 1, 1, 1),
        listOf(1, 1, 1, 1),
        listOf(1, 2, 2, 1),
    )

    fun generate(width: Double, height: Double, seed: String): GeneratedMandaza {
        require(width > 1.0 && height > 1.0) { "Canvas must have positive dimensions" }
        require(config.isValidForExternalRendering) { "Unsafe Mandaza configuration" }
        this.width = width
        this.height = height
        randomStructure = Mash("$seed/struct")
        randomGeneration = Mash("$seed/gen")

        // Values up to 5 pass through and higher ones are stretched, so regularity 6 gives 24 and
        // 10 gives 100.
        internalRegularity = if (config.regularity <= 5.0) {
            config.regularity
        } else {
            5.0 + (config.regularity - 5.0) * 19.0
        }
        check(buildGrid()) { "Unable to build Mandaza grid" }
        // Loops with no curves are dropped before numbering, so index and total count only the
        // loops that are kept.
        val work = buildLoops().filter { it.curves.isNotEmpty() }
        val total = work.size
        return GeneratedMandaza(
            width = width,
            height = height,
            radius = radius,
            seed = seed,
            loops = work.mapIndexed { index, loop -> MandazaLoop(loop.curves, index, total) },
        )
    }

    private fun buildGrid(): Boolean {
        // A density of 1 gives area 10, 0 gives 100, and 0.25 gives 10·0.5 + 100·0.5 = 55.
        val cellArea = if (config.cellSizeRandom) {
            randomGeneration.between(10.0, 100.0)
        } else {
            (10.0 * sqrt(config.density)) + (100.0 * (1 - sqrt(config.density)))
        }
        val cellCount = width * height / cellArea
        // Worked: 300×200 with area 60 gives 1000 cells and radius sqrt(1000·2/3/1.732) ≈ 19.6.
        var radius = sqrt(cellCount * 2.0 / 3.0 / HexConst.sqrt3)
        var validGrid = false

        // Shrink the radius until the canvas fits at least two columns and two rows.
        for (attempt in 0 until 100) {
            if (config.withMargin) {
                // A margin of 10 on each side; for 300×200 at radius 19.6 this gives
                // floor((280/19.6 + 0.5)/1.5) = 9 columns and floor(180/19.6/1.732 − 0.5) + 1 = 5
                // rows.
                columns = floor(((width - 20.0) / radius + 0.5) / 1.5).toInt()
                rows = floor((height - 20.0) / radius / HexConst.sqrt3 - 0.5).toInt() + 1
            } else {
                // Without a margin the counts round up and add a column, so border cells can
                // overhang the canvas.
                columns = ceil((width / radius - 0.5) / 1.5).toInt() + 1
                rows = ceil(height / radius / HexConst.sqrt3 + 0.5).toInt()
            }
            if (columns <= 1 || rows <= 1) radius *= 0.95 else {
                validGrid = true
            }
        }
        if (!validGrid) return false

        this.radius = radius
        // The grid spans (1.5·columns + 0.5)·radius across, and half the leftover width goes on
        // each side to centre it.
        offsetX = radius + (width - ((1.5 * columns) + 0.5) * radius) / 2.0
        offsetY = radius * HexConst.sqrt3 / 2.0 + (height - radius * HexConst.sqrt3 * (rows + 0.5)) / 2.0
        // Rows come first, so a cell is found as grid[ky][kx].
        grid = List(rows) { ky ->
            List(columns) { kx -> Cell(kx, ky) }
        }
        // Neighbour lookup reads grid, so it runs only after every cell exists.
        grid.flatten().forEach { setNeighbors(it) }

        val geometry = if (config.randomPattern) {
            randomGeneration.int(probabilityTable.size)
        } else {
            config.geometry.coerceIn(0, probabilityTable.lastIndex)
        }
        // Each dot count appears as often as its weight in the chosen table row.
        val recipe = buildList {
            probabilityTable[geometry].forEachIndexed { count, chance -> repeat(chance) { add(count) } }
        }

        // Edges already given a count, zero included, from the neighbour's side.
        val drawn = mutableSetOf<Pair<Cell, Int>>()
        grid.flatten().forEach { cell ->
            for (edge in 0 until 6) {
                if (cell to edge in drawn) continue
                val neighbor = cell.neighbors[edge] ?: continue
                val opposite = (edge + 3) % 6
                val count = recipe[randomStructure.int(recipe.size)]
                cell.dotCounts[edge] = count
                neighbor.dotCounts[opposite] = count
                drawn += neighbor to opposite
            }
        }

        // Cells are collected by the parity of their dot total before any dots exist, and closeOne
        // later works through them.
        val oddCells = grid.flatten().filter { cell -> cell.dotCounts.sum() and 1 == 1 }
        grid.flatten().forEach { cell ->
            for (edge in 0 until 6) {
                val count = cell.dotCounts[edge]
                // A non-empty list means the neighbour already built this edge's dots from its
                // side.
                if (count == 0 || cell.dots[edge].isNotEmpty()) continue
                val neighbor = cell.neighbors[edge] ?: continue
                val opposite = (edge + 3) % 6
                val sourceDots = MutableList(count) { depth -> Dot(cell, edge, depth) }
                val targetDots = MutableList(count) { depth -> Dot(neighbor, opposite, depth) }
                // Pairing is reversed because the two cells walk the shared edge from opposite
                // ends; with 3 dots, depth 0 at 0.28125 links to the neighbour's depth 2 at
                // 0.71875, which is the same spot.
                sourceDots.forEachIndexed { depth, dot ->
                    val pair = targetDots[count - 1 - depth]
                    dot.other = pair
                    pair.other = dot
                }
                cell.dots[edge].addAll(sourceDots)
                neighbor.dots[opposite].addAll(targetDots)
            }
        }
        // flatDots lists dots by edge, then depth, and this ring order is what active and
        // connectables keep.
        grid.flatten().forEach { cell -> cell.flatDots = cell.dots.flatMap { it }.toMutableList() }

        // If no choice of closed dots works for all odd cells, the grid fails.
        if (oddCells.isNotEmpty() && !closeOne(oddCells, 0)) return false

        // Positions are set only now because sizeCell needs dotCounts and the dot lists already
        // filled.
        grid.flatten().forEach(::sizeCell)
        grid.flatten().forEach { cell ->
            val open = cell.flatDots.filterNot(Dot::closed).toMutableList()
            cell.connectables = mutableListOf(open)
            cell.active = open.toMutableList()
        }
        return true
    }

    private fun setNeighbors(cell: Cell) {
        for (edge in 0 until 6) {
            val kx = cell.kx + HexConst.dxAny[edge]
            val ky = cell.ky + HexConst.dyByParity[cell.odd][edge]
            // Off-grid offsets leave that edge without a neighbour, so it gets no count and no
            // dots.
            cell.neighbors[edge] = if (ky in grid.indices && kx in grid[ky].indices) {
                grid[ky][kx]
            } else {
                null
            }
        }
    }

    private fun sizeCell(cell: Cell) {
        cell.centerX = offsetX + cell.kx * 1.5 * radius
        // Odd columns sit half a row lower, which interlocks the hex columns.
        cell.centerY = offsetY + cell.ky * radius * HexConst.sqrt3 + cell.odd * 0.5 * radius * HexConst.sqrt3
        cell.vertices = List(6) { edge ->
            MandazaPoint(
                cell.centerX + HexConst.xs[edge] * radius,
                cell.centerY + HexConst.ys[edge] * radius,
            )
        }
        for (edge in 0 until 6) {
            // The fractions along the edge are symmetric about 0.5, which lets linked dots from
            // both sides land on one point.
            val ratios = when (cell.dotCounts[edge]) {
                1 -> doubleArrayOf(0.5)
                2 -> doubleArrayOf(0.375, 0.625)
                3 -> doubleArrayOf(0.28125, 0.5, 0.71875)
                else -> doubleArrayOf()
            }
            ratios.forEachIndexed { depth, ratio ->
                val point = lerp(cell.vertices[edge], cell.vertices[(edge + 1) % 6], ratio)
                cell.dots[edge][depth].x = point.x
                cell.dots[edge][depth].y = point.y
            }
        }
    }

    // Closes one dot in every cell with an odd dot total, backtracking so no linked pair is closed twice.
    private fun closeOne(cells: List<Cell>, index: Int): Boolean {
        // A copy, so removing tried dots leaves flatDots intact.
        val available = cells[index].flatDots.toMutableList()
        while (available.isNotEmpty()) {
            val dot = available.removeAt(randomStructure.int(available.size))
            // A dot whose partner is already closed is skipped, so at most one dot of each linked
            // pair is closed.
            if (dot.other?.closed == true) continue
            dot.closed = true
            if (index == cells.lastIndex || closeOne(cells, index + 1)) return true
            // Undo and try another dot here when no choice works for the later cells.
            dot.closed = false
        }
        return false
    }

    private fun buildLoops(): List<WorkLoop> {
        val loops = mutableListOf<WorkLoop>()
        // For 5 rows and 9 columns the centred start is grid[2][4].
        var cell = if (config.centered) {
            grid[(rows - 1) / 2][(columns - 1) / 2]
        } else {
            grid[randomStructure.int(rows)][randomStructure.int(columns)]
        }
        var safety = 0

        // Random cells are retried up to 2000 times, and the result is empty if none has an open
        // span.
        while (cell.connectables.firstOrNull().isNullOrEmpty()) {
            cell = grid[randomStructure.int(rows)][randomStructure.int(columns)]
            safety += 1
            if (safety > 2_000) return emptyList()
        }
        // The first loop starts at the middle dot of the start cell's first span.
        loops += makeLoop(cell.connectables.first()[cell.connectables.first().size / 2])

        // chained is the index of the loop whose pairs are searched for a free neighbouring dot;
        // each found dot starts a new loop appended for later search, and a loop yielding nothing
        // advances the index.
        var chained = 0
        while (chained < loops.size) {
            val next = loops[chained].pairs.firstNotNullOfOrNull { (input, output) ->
                nextClockwise(input.cell, input)
                    ?: nextCounterClockwise(output.cell, output)
                    ?: nextCounterClockwise(input.cell, input)
                    ?: nextClockwise(output.cell, output)
            }
            if (next != null) loops += makeLoop(next) else chained += 1
        }

        // Any active dot still without a loop starts a loop of its own.
        grid.flatten().forEach { current ->
            current.active.filter { it.loop == null }.forEach { dot -> loops += makeLoop(dot) }
        }
        return loops
    }

    private fun makeLoop(start: Dot): WorkLoop {
        val loop = WorkLoop().apply { this.start = start }
        while (extend(loop, true)) {
            // The loop closes when the dot across from its first input is its latest output.
            if (loop.pairs.first().first.other === loop.pairs.last().second) {
                loop.closed = true
                break
            }
        }
        // An open loop is then grown backward from its start until it can go no further.
        if (!loop.closed) while (extend(loop, false)) Unit

        loop.pairs.forEach { (input, output) ->
            input.loop = loop
            output.loop = loop
        }
        // Both dots of a pair lie in the input's cell, since pickNext chooses from that cell's
        // spans.
        loop.curves = loop.pairs.map { (input, output) -> cellToBezier(input.cell, input, output) }
        return loop
    }

    private fun extend(loop: WorkLoop, direct: Boolean): Boolean {
        val origin = when {
            loop.pairs.isEmpty() -> loop.start ?: return false
            // Going forward crosses the shared edge from the last output, and going backward
            // crosses from the first input.
            direct -> loop.pairs.last().second.other ?: return false
            else -> loop.pairs.first().first.other ?: return false
        }
        if (origin.closed) return false
        val next = pickNext(origin.cell, origin, direct) ?: return false
        // Backward steps are prepended as (next, origin), so pairs stay in travel order.
        if (direct) loop.pairs.add(origin to next) else loop.pairs.add(0, next to origin)
        return true
    }

    private fun pickNext(cell: Cell, dot: Dot, direct: Boolean): Dot? {
        for (index in cell.connectables.indices) {
            val span = cell.connectables[index]
            val at = span.indexOfFirst { it === dot }
            if (at < 0) continue

            val size = span.size
            // Concentric steps take the span neighbour and wrap at the ends; otherwise a random
            // index of opposite parity is used, so with size 6 and at = 2 it is 1, 3 or 5. Either
            // way an even number of dots lies between the ends.
            val destination = if (config.concentric && randomStructure.int(internalRegularity.toInt()) != 0) {
                if (direct) (at + 1) % size else (at + size - 1) % size
            } else {
                randomStructure.int(size / 2) * 2 + (at and 1 xor 1)
            }
            val result = span[destination]
            val first = minOf(at, destination)
            val last = maxOf(at, destination)

            // The dots strictly between the two ends become a separate connectable span.
            val segment = span.subList(first, last + 1).toList()
            // The chosen range is removed from span, and the dots outside it remain.
            repeat(last - first + 1) { span.removeAt(first) }
            val between = segment.drop(1).dropLast(1).toMutableList()
            if (between.isNotEmpty()) cell.connectables.add(between)
            // This runs after the add, which appends at the end, so index still points at span.
            if (span.isEmpty()) cell.connectables.removeAt(index)
            return result
        }
        return null
    }

    private fun nextClockwise(cell: Cell, dot: Dot): Dot? {
        if (cell.active.isEmpty()) return null
        val index = cell.active.indexOfFirst { it === dot }
        // An index of −1 still computes a slot, but takeIf discards it because the dot is not in
        // the ring.
        return cell.active[(index + 1) % cell.active.size].takeIf { index >= 0 && it.loop == null }
    }

    private fun nextCounterClockwise(cell: Cell, dot: Dot): Dot? {
        if (cell.active.isEmpty()) return null
        val index = cell.active.indexOfFirst { it === dot }
        return cell.active[(index + cell.active.size - 1) % cell.active.size]
            .takeIf { index >= 0 && it.loop == null }
    }

    private fun cellToBezier(cell: Cell, input: Dot, output: Dot): MandazaCubic {
        val start = input.edge
        val end = output.edge
        val delta = end - start
        val distance = abs(delta)
        val startPoint = input.point
        val endPoint = output.point

        // Edge-number distance: 0 means the same edge, 1 or 5 adjacent edges, 2 or 4 one edge
        // apart, and 3 opposite edges.
        val controls = when (distance) {
            0 -> offset(startPoint, start, radius * 0.2) to offset(endPoint, end, radius * 0.2)
            1, 5 -> {
                // Edge k runs from vertices[k] to vertices[k+1], so when end is start − 1 (or 5
                // when it wraps), the shared corner is vertices[start].
                val sharedVertex = if (delta == -1 || delta == 5) start else end
                val startLift = distance(cell.vertices[sharedVertex], startPoint)
                val endLift = distance(cell.vertices[sharedVertex], endPoint)
                // Each control point is pushed by 0.75 of the other dot's distance to the corner.
                offset(startPoint, start, endLift * 0.75) to offset(endPoint, end, startLift * 0.75)
            }
            2, 4 -> offset(startPoint, start, radius * 0.6) to offset(endPoint, end, radius * 0.6)
            else -> offset(startPoint, start, radius * 0.5) to offset(endPoint, end, radius * 0.5)
        }
        return MandazaCubic(startPoint, controls.first, controls.second, endPoint)
    }

    /**
     * Moves the point along the edge's xperp/yperp direction by distance.
     */
    private fun offset(point: MandazaPoint, edge: Int, distance: Double) = MandazaPoint(
        point.x + HexConst.xperp[edge] * distance,
        point.y + HexConst.yperp[edge] * distance,
    )

    private fun lerp(a: MandazaPoint, b: MandazaPoint, amount: Double) = MandazaPoint(
        a.x * (1 - amount) + b.x * amount,
        a.y * (1 - amount) + b.y * amount,
    )

    private fun distance(a: MandazaPoint, b: MandazaPoint): Double = hypot(b.x - a.x, b.y - a.y)
}
