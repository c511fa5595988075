package com.dralelio.smartvision.ui.objects

/** Опрос карточки объекта. */
internal suspend fun pollCardInBackground(vm: ObjectCardViewModel) {
    // This runs in the caller's coroutine, so polling lasts only as long as that scope.
    vm.pollCard()
}
