package com.dralelio.smartvision.ui.theme

import androidx.compose.ui.unit.sp

// Типографика Панопт: только ШКАЛА размеров/насыщенности/кернинга.
// Значения/коды — моноширинные (monoStyle); заголовки/кнопки/описания — sans.
object PanoType {
    // --- sans-заголовки / описания ---
    val screenTitle = sans(20.sp, 700, (-0.4).sp, 24.sp)
    /**
     * Titles track tighter by about 0.02 of the size: -0.46 / 23 = -0.02, the same ratio as
     * screenTitle (-0.4 / 20).
     */
    val loginTitle = sans(23.sp, 700, (-0.46).sp, 26.sp)
    val sheetTitle = sans(16.sp, 700)
    /**
     * Small caption styles get positive tracking instead: 0.77 / 11 = 0.07 of the size; kpiLabel
     * and label use 0.06 and 0.04.
     */
    val cardTitle = sans(11.sp, 700, 0.77.sp) // sans (не mono)
    val kpiLabel = sans(10.sp, 600, 0.6.sp)
    // KPI-значение — крупное моно
    val kpiValue = monoStyle(23.sp, 600, (-0.46).sp).copy(lineHeight = 25.sp)
    val plateValue = monoStyle(18.sp, 600) // пилюля номера
    val body = sans(15.sp)
    val rowTitle = sans(13.sp, 600)
    val rowSub = sans(11.sp)
    val objName = sans(15.sp, 600)
    val button = sans(14.sp, 600)
    val buttonSmall = sans(13.sp, 600)
    val label = sans(11.sp, 600, 0.44.sp)
    val note = sans(13.sp, lh = 19.sp)
    val small = sans(12.sp)

    // --- моно: микро-метки, значения, коды ---
    val headerSub = monoStyle(11.sp) // подзаголовок в шапке
    val chip = monoStyle(12.sp) // чипы
    val badge = monoStyle(11.sp, 600) // бейджи
    val code = monoStyle(10.sp, 600) // код/тех. значение
    /**
     * tab stays sans although it sits among the mono styles.
     */
    val tab = sans(10.sp, 400, (-0.1).sp) // подпись таб-бара (sans)
    val cellLabel = monoStyle(9.sp) // подпись ячейки PTZ
    val cellValue = monoStyle(12.sp, 600) // значение ячейки PTZ
    val hudName = monoStyle(11.sp, 600) // оверлей: имя
    val hudSmall = monoStyle(9.sp) // оверлей: мелкие подписи
    /**
     * These use the same arguments as chip and headerSub but are separate values, so changing one
     * pair does not change the other.
     */
    val mono12 = monoStyle(12.sp)
    val mono11 = monoStyle(11.sp)
}
