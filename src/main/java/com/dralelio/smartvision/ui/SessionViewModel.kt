package com.dralelio.smartvision.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dralelio.smartvision.DralelioApp
import com.dralelio.smartvision.data.api.Me
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * Общая основа ViewModel-ов: при каждой смене сессии вызывается [clear],
 * чтобы сбросить состояние.
 */
abstract class SessionViewModel(app: Application) : AndroidViewModel(app) {

    /** Приложение с потоками сессии и текущего пользователя. */
    protected val appRef: DralelioApp = app as DralelioApp

    /**
     * appRef must be declared above, since this block reads it during construction.
     */
    init {
        // drop(1): текущее значение пропускаем, реагируем только на смену сессии.
        viewModelScope.launch {
            appRef.session.drop(1).collect { clear() }
        }
    }

    /** Текущий пользователь. */
    protected val me: Me get() = appRef.boot?.me ?: Me.EMPTY

    /** Право редактирования у текущего пользователя. */
    protected val canEdit: Boolean get() = me.canEdit

    /** Сбросить состояние под смену сессии. */
    abstract fun clear()
}
